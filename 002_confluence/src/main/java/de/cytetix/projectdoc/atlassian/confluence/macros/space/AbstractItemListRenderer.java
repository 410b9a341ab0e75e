/*
 * Renders each space as one HTML list item, with the first configured attribute as the lead and
 * the others after it. Subclasses only name the list element that renderHead and renderFoot wrap
 * around these items. Values come from the shared SpaceAttributeAccessor and are turned into
 * markup by renderValue, all written into the shared buffer.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.space;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

/**
 * A renderer for item based lists.
 */
abstract class AbstractItemListRenderer extends AbstractListRenderer {
  // ****************************** Inner Classes ******************************

  // ****************************** Inner Classes ******************************

  // ****************************** Constants **********************************

  // ****************************** Initializer ********************************

  // ****************************** Instance *********************************

  // ****************************** Constructors *******************************

  public AbstractItemListRenderer(final String context,
      final ProjectdocUser user, final AttachmentManager attachmentManager,
      final SpaceManager spaceManager, final Map<String, String> parameters,
      final List<AttributeName> attributeNames) {
    super(context, user, attachmentManager, spaceManager, parameters,
        attributeNames);
  }

  // ****************************** Methods ************************************

  /**
   * {@inheritDoc}
   */
  @Override
  public void render(final Space space) {
    // With no attribute names, not even an empty <li> is written for the space.
    if (attributeNames.isEmpty()) {
      return;
    }

    boolean first = true;
    for (final AttributeName attributeName : attributeNames) {
      final String value = helper.getSpaceAttributeValue(space, attributeName.getId());

      // For attributes title, description and labels this yields "<li>T - D L </li>": the lead, a
      // dash separator, then every later value followed by one space.
      if (first) {
        buffer.append("<li>");
        renderValue(space, attributeName, value);
        // The dash is only written when something follows the lead, so a single attribute gives
        // "<li>T</li>".
        if (attributeNames.size() > 1) {
          buffer.append(" - ");
        }
        first = false;
      } else {
        renderValue(space, attributeName, value);
        buffer.append(' ');
      }
    }

    // The item is closed after the loop, so every value of the space lands inside the same <li>.
    buffer.append("</li>");
  }

  // --- get&set ---------------------------------------------------------------

  // --- members ---------------------------------------------------------------
}
