package de.cytetix.projectdoc.atlassian.confluence.macros.design;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders css classes based on the css and the type parameter.
 */
final class CssHandler {
  // ********************************* Fields *********************************

  /**
   * The parameter name for the type of text.
   */
  private static final String PARAM_TYPE = "type";

  /**
   * The default class names appended to the class attribute.
   */
  private final String defaultCssSelectors;

  // ****************************** Initialization ****************************

  CssHandler() {
    // Without defaults, a class attribute appears only if type or css is given.
    this(null);
  }

  /**
   * Creates a new handler for rendering class names.
   *
   * @param defaultCssSelectors the string with the selector names to
   *          automatically add to the HTML output.
   */
  CssHandler(final String defaultCssSelectors) {
    this.defaultCssSelectors = defaultCssSelectors;
  }

  // ****************************** Business Methods **************************

  void handleCssSelectors(final Map<String, String> parameters,
      final StringBuilder buffer) {
    final String type = MacroUtils.getParameter(parameters, PARAM_TYPE, null);
    final String cssClass =
        MacroUtils.getParameterAsCss(parameters, "css", null);
    final boolean hasDefaultCssSelectors =
        StringUtils.isNotBlank(defaultCssSelectors);
    final boolean hasType = StringUtils.isNotBlank(type);
    final boolean hasCssClass = StringUtils.isNotBlank(cssClass);
    // If all three sources are blank, no class attribute is written at all.
    if (hasDefaultCssSelectors || hasCssClass || hasType) {
      final StringBuilder cssBuffer = new StringBuilder(128);
      if (hasDefaultCssSelectors) {
        cssBuffer.append(defaultCssSelectors);
      }
      if (hasType) {
        // A space goes in only after earlier content, so there is never a leading or doubled
        // space. For example, defaults "a", type "Note" and css "x" give class="a projectdoc-note
        // x", assuming the type normalizes to "note".
        if (hasDefaultCssSelectors) {
          cssBuffer.append(' ');
        }
        cssBuffer.append("projectdoc-")
            .append(EncodingUtils.normalizeToCssSelector(type));
      }
      if (hasCssClass) {
        if (hasDefaultCssSelectors || hasType) {
          cssBuffer.append(' ');
        }
        cssBuffer.append(cssClass);
      }
      buffer.append(" class=\"").append(cssBuffer).append('"');
    }
  }
}
