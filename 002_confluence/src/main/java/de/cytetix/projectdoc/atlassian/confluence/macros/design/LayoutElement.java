package de.cytetix.projectdoc.atlassian.confluence.macros.design;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;

import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders an HTML element wrapping the body of the macro.
 */
public class LayoutElement extends AbstractHtmlElement {
  // ********************************* Fields *********************************

  /**
   * The name of the parameter to specify a different name for the web element
   * name.
   */
  public static final String PARAM_ELEMENT_NAME = "element-name";

  /**
   * The syntax an element name has to match to be rendered.
   */
  private static final Pattern VALID_ELEMENT_NAME =
      Pattern.compile("[a-zA-Z][a-zA-Z0-9]*(?:-[a-zA-Z0-9]+)*");

  /**
   * Element names that are not rendered as layout elements.
   */
  private static final Set<String> EXCLUDED_ELEMENT_NAMES = new HashSet<String>(
      Arrays.asList("script", "style", "iframe", "frame", "frameset", "object",
          "embed", "applet", "base", "link", "meta", "svg", "math", "template",
          "form", "noscript", "noembed", "noframes", "xmp", "plaintext",
          "textarea", "title", "html", "head", "body", "param", "portal"));

  // ****************************** Initialization ****************************

  public LayoutElement(final CoreMacroServices core) {
    super(core);
  }

  // ****************************** Business Methods **************************

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    // The element name is checked and encoded because it is inserted unquoted as the tag name and
    // again in the closing tag.
    final String elementName =
        EncodingUtils.htmlEncode(
            toValidElementName(getParameter(parameters, PARAM_ELEMENT_NAME, "div")));
    final String elementId = getElementId(parameters);
    final boolean uniqueId = isUniqueId(parameters);
    final String styles = getStyles(parameters);
    final String title = getTitle(parameters);

    final StringBuilder buffer = new StringBuilder(256);
    buffer.append('<').append(elementName);

    // attributes
    if (StringUtils.isNotBlank(elementId)) {
      // A unique id is derived through the conversion context; otherwise the id is written as
      // given and may collide with others.
      if (uniqueId) {
        EncodingUtils.appendEncodedIdAttribute(buffer, conversionContext,
            elementId);
      } else {
        EncodingUtils.appendEncodedAttribute(buffer, "id", elementId);
      }
    }
    final CssHandler cssHandler = new CssHandler("projectdoc-layout-element");
    cssHandler.handleCssSelectors(parameters, buffer);
    if (StringUtils.isNotBlank(title)) {
      EncodingUtils.appendEncodedAttribute(buffer, "title", title);
    }
    // Blank styles add no attribute, unlike the image element, which always merges the background
    // with the styles.
    if (StringUtils.isNotBlank(styles)) {
      EncodingUtils.appendEncodedAttribute(buffer, "style", styles);
    }

    // content and closing
    final String cleanedBody = cleanBody(parameters, body);
    // The body goes in unencoded because it is rendered rich text; with unwrap, top-level blocks
    // are removed first.
    buffer.append('>').append(cleanedBody).append("</").append(elementName)
        .append('>');

    final String finalBody = buffer.toString();
    return finalBody;
  }

  protected static String toValidElementName(final String name) {
    if (name == null || !VALID_ELEMENT_NAME.matcher(name).matches()
        || EXCLUDED_ELEMENT_NAMES.contains(name.toLowerCase(Locale.ROOT))) {
      return "div";
    }
    return name;
  }
}
