/*
 * Renders spaces as an ordered HTML list. It reuses the <li> item markup from
 * AbstractItemListRenderer and only fixes the element name.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.space;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

/**
 * Renders an ordered list with numbered items.
 */
class NumberedListRenderer extends AbstractItemListRenderer {
  // ****************************** Inner Classes ******************************

  // ****************************** Inner Classes ******************************

  // ****************************** Constants **********************************

  // ****************************** Initializer ********************************

  // ****************************** Instance *********************************

  // ****************************** Constructors *******************************

  public NumberedListRenderer(final String context,
      final ProjectdocUser user, final AttachmentManager attachmentManager,
      final SpaceManager spaceManager, final Map<String, String> parameters,
      final List<AttributeName> attributeNames) {
    // Passes every argument unchanged, so the CSS class parameter and the attribute list behave
    // exactly as in the item list base.
    super(context, user, attachmentManager, spaceManager, parameters,
        attributeNames);
  }

  // ****************************** Methods ************************************

  // --- get&set ---------------------------------------------------------------

  @Override
  protected String getListElementName() {
    // Both renderHead and renderFoot use this name, so the items are wrapped in <ol> and </ol>,
    // and browsers number the entries.
    return "ol";
  }

  // --- members ---------------------------------------------------------------
}
