/*
 * Provides only the list element name, ul, to the item-list renderer it extends, so the spaces are
 * written as an HTML unordered list; all other output behaviour is inherited.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.space;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

class UnnumberedListRenderer extends AbstractItemListRenderer
{
    public UnnumberedListRenderer(String context, ProjectdocUser user,
            AttachmentManager attachmentManager, SpaceManager spaceManager,
            Map<String, String> parameters, List<AttributeName> attributeNames)
    {
        super(context, user, attachmentManager, spaceManager, parameters,
                attributeNames);
    }

    /**
     * Gives the element that wraps the list items; the numbered variant is selected separately in
     * createRenderer.
     */
    @Override
    protected String getListElementName()
    {
        return "ul";
    }

}
