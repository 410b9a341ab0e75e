/*
 * Writes the opening and closing tags of the list that holds the rendered spaces. Subclasses
 * supply the element name, and the item markup that render writes into the shared buffer sits
 * between these two tags. The opening tag may carry a CSS class taken from the macro parameters.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.space;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A renderer for lists.
 */
abstract class AbstractListRenderer extends AbstractSpaceListRenderer {
  // ****************************** Inner Classes ******************************

  // ****************************** Inner Classes ******************************

  // ****************************** Constants **********************************

  // ****************************** Initializer ********************************

  // ****************************** Instance *********************************

  // ****************************** Constructors *******************************

  protected AbstractListRenderer(final String context,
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
  public void renderHead() {
    final String listElementName = getListElementName();
    buffer.append('<').append(listElementName);

    // The parameter is read through MacroUtils as a CSS value with a null default, so a missing
    // parameter yields no class attribute at all.
    final String cssClass = MacroUtils.getParameterAsCss(parameters,
        AbstractSpaceListRenderer.PARAM_CSS_CLASS, null);
    // A blank class is skipped too, so the tag never gets an empty class="" attribute.
    if (StringUtils.isNotBlank(cssClass)) {
      // The value is encoded as an HTML attribute value, so quotes in the parameter cannot end the
      // attribute early.
      buffer.append(" class=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(cssClass)).append('"');
    }

    buffer.append('>');
  }

  /**
   * Both renderHead and renderFoot call this, so the opening and closing tags always match.
   */
  protected abstract String getListElementName();

  /**
   * {@inheritDoc}
   */
  @Override
  public void renderFoot() {
    final String listElementName = getListElementName();
    // Nothing checks that renderHead ran first; the caller must pair the two calls around the
    // items.
    buffer.append("</").append(listElementName).append('>');
  }

  // --- get&set ---------------------------------------------------------------

  // --- members ---------------------------------------------------------------
}
