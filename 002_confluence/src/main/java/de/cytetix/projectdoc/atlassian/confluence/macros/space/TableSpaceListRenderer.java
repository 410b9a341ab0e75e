/*
 * Writes the listed spaces as a Confluence-styled HTML table into the inherited buffer. renderHead
 * opens a wrapper div and a table with an optional extra CSS class, then writes a header row with
 * one cell per attribute. render adds one row per space, and renderFoot closes the elements that
 * renderHead opened, so the three must be called in that order.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.space;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class TableSpaceListRenderer extends AbstractSpaceListRenderer 
{
    // ****************************** Initialization ***************************

    public TableSpaceListRenderer(String context, ProjectdocUser user,
            AttachmentManager attachmentManager, SpaceManager spaceManager,
            Map<String, String> parameters, List<AttributeName> attributeNames)
    {
        super(context, user, attachmentManager, spaceManager, parameters,
                attributeNames);
    }

    // ****************************** Methods **********************************

    @Override
    public void render(Space space)
    {
        buffer.append("<tr>");
        // Cells follow the same attributeNames order as the header row, so every row has one cell
        // per heading column.
        for (AttributeName attributeName : attributeNames)
        {
            final String value = helper.getSpaceAttributeValue(space,
                    attributeName.getId());
            buffer.append("<td class=\"confluenceTd\">");
            renderValue(space, attributeName, value);
            buffer.append("</td>");
        }
        buffer.append("</tr>");
    }

    @Override
    public void renderHead()
    {
        buffer.append("<div class=\"table-wrap\">\n").append("<table class=\"confluenceTable");
        // The css-class value is appended inside the same class attribute after confluenceTable
        // and is HTML-attribute-encoded; when it is blank, only the default class is kept.
        final String cssClass = MacroUtils.getParameterAsCss(parameters,
                "css-class", null);
        if (StringUtils.isNotBlank(cssClass))
        {
            buffer.append(' ').append(
                    EncodingUtils.encodeHtmlAttributeValue(cssClass));
        }
        buffer.append("\"><tbody>\n");
        createTableHeader();
    }

    private void createTableHeader()
    {
        buffer.append("<tr>");
        for (AttributeName attributeName : attributeNames)
        {
            buffer.append("<th class=\"confluenceTh\">");
            final String label = attributeName.getLabel();
            // An explicit attribute label wins; otherwise the heading text is looked up as an i18n
            // key built from the attribute id, then HTML-encoded.
            final String name = label != null
                    ? label
                    : i18n.getText("de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.space-attribute."
                            + attributeName.getId());
            buffer.append(EncodingUtils.htmlEncode(name)).append("</th>");
        }
        buffer.append("</tr>");
    }

    @Override
    public void renderFoot()
    {
        // Closes the tbody, table and div opened in renderHead.
        buffer.append("</tbody></table></div>\n");
    }

}
