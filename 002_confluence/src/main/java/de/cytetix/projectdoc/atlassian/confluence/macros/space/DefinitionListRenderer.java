/*
 * Renders spaces as an HTML definition list: the first configured attribute becomes the term and
 * the rest form the definition. Values are read through the shared accessor and written by
 * renderValue into the buffer, between the <dl> tags that renderHead and renderFoot write.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.space;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

/**
 * Renders a definition list that contains the space attributes as item values.
 */
class DefinitionListRenderer extends AbstractListRenderer {
  // ****************************** Inner Classes ******************************

  // ****************************** Inner Classes ******************************

  // ****************************** Constants **********************************

  // ****************************** Initializer ********************************

  // ****************************** Instance *********************************

  // ****************************** Constructors *******************************

  protected DefinitionListRenderer(final String context,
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
    // With no attribute names, the space adds no <dt> or <dd> at all.
    if (attributeNames.isEmpty()) {
      return;
    }

    boolean first = true;
    for (final AttributeName attributeName : attributeNames) {
      final String value = helper.getSpaceAttributeValue(space, attributeName.getId());

      // For title, description and labels this yields "<dt>T</dt><dd>D L </dd>", each later value
      // followed by one space.
      if (first) {
        buffer.append("<dt>");
        renderValue(space, attributeName, value);
        // The <dd> is opened straight after the term, so a single attribute still produces an
        // empty "<dd></dd>".
        buffer.append("</dt><dd>");
        first = false;
      } else {
        renderValue(space, attributeName, value);
        buffer.append(' ');
      }
    }

    buffer.append("</dd>");
  }

  // --- get&set ---------------------------------------------------------------

  @Override
  protected String getListElementName() {
    // Used by both renderHead and renderFoot, so the items are wrapped in <dl> and </dl>.
    return "dl";
  }

  // --- members ---------------------------------------------------------------
}
