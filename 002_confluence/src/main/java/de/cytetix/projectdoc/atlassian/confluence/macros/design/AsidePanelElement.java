/*
 * Renders a block panel around the macro body, with an optional header, intro paragraph and extro
 * paragraph; nothing is rendered when the panel is hidden or its body is empty. It reuses the
 * element-name check of LayoutElement, the id, style and unwrap helpers of AbstractHtmlElement,
 * and CssHandler for the class attribute. The intro text comes from its parameter, else from a
 * space property keyed by the element id, else, for two related-refs ids only, from a localized
 * default. The extro text comes only from its parameter. Text from parameters is HTML-encoded,
 * while text from space properties or i18n is inserted as returned.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.design;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.WikiLinkMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a panel with an optional header, intro and extro text.
 * <p>
 * It renders also a default text, e.g. for related information.
 * </p>
 */
public class AsidePanelElement extends LayoutElement {
  // ********************************* Fields *********************************

  /**
   * The name of the parameter to specify the header text.
   */
  public static final String PARAM_HEADER_TITLE = "title";

  // ****************************** Initialization ****************************

  public AsidePanelElement(final CoreMacroServices core) {
    super(core);
  }

  // ****************************** Business Methods **************************

  @Override
  public Macro.OutputType getOutputType() {
    // Overrides the inline output of AbstractHtmlElement so that the panel is placed as a block.
    return Macro.OutputType.BLOCK;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    // With hide set to true nothing is rendered, and no further parameter is read.
    final boolean hide = getParameterAsBoolean(parameters, "hide", "false");
    if (hide) {
      return "";
    }

    // Unwrapping runs before the emptiness check, so the check sees the body exactly as it will be
    // inserted.
    final String cleanedBody = cleanBody(parameters, body);

    final EmptyPageBodyHelper emptyHelper =
        EmptyPageBodyHelper.createWithoutIgnore();
    // A body the helper reports as empty suppresses the whole panel, including the header and
    // intro.
    if (emptyHelper.isEmpty(cleanedBody)) {
      return "";
    }

    // The element name is written unquoted into the tag, so, as in the layout element, a value
    // that is no plain element name or names an excluded element falls back to a div.
    final String elementName =
        toValidElementName(getParameter(parameters, PARAM_ELEMENT_NAME, "div"));
    final String elementId = getElementId(parameters);
    final boolean uniqueId = isUniqueId(parameters);
    final String styles = getStyles(parameters);

    final StringBuilder buffer = new StringBuilder(256);
    // Unlike in LayoutElement, the checked name is not HTML-encoded again; it matched the name
    // pattern, so it holds only letters, digits and hyphens.
    buffer.append('<').append(elementName);

    // attributes
    if (StringUtils.isNotBlank(elementId)) {
      // When support-unique-id is left at its default of true, the id goes through
      // appendEncodedIdAttribute with the conversion context. When it is false, the id is written
      // as a plain encoded id attribute.
      if (uniqueId) {
        EncodingUtils.appendEncodedIdAttribute(buffer, conversionContext,
            elementId);
      } else {
        EncodingUtils.appendEncodedAttribute(buffer, "id", elementId);
      }
    }
    final CssHandler cssHandler =
        new CssHandler("panel projectdoc-aside-panel");
    cssHandler.handleCssSelectors(parameters, buffer);
    if (StringUtils.isNotBlank(styles)) {
      EncodingUtils.appendEncodedAttribute(buffer, "style", styles);
    }

    // content
    buffer.append('>');

    // header
    final String headerTitle = getParameter(parameters, PARAM_HEADER_TITLE, null);
    // The header div is written only for a non-blank title, and its text is HTML-encoded.
    if (StringUtils.isNotBlank(headerTitle)) {
      final String header = EncodingUtils.htmlEncode(headerTitle);
      buffer.append("<div class=\"projectdoc-aside-panel-header panelHeader\">")
          .append(header).append("</div>");
    }

    // This content div is always written, and it wraps the intro, the body and the extro in that
    // order.
    buffer.append("<div class=\"projectdoc-aside-panel-content panelContent\">");

    // intro-text
    final String introText = calcText(parameters, conversionContext, "intro-text",
        WikiLinkMode.ASIDE_PANEL_INTRO);
    // surroundTextWithParagraph skips blank text, so no empty paragraph appears when no intro is
    // found.
    surroundTextWithParagraph(buffer, introText);

    buffer.append(cleanedBody);

    // extro-text
    renderText(parameters, buffer, "extro-text");

    // Closes the content div opened above; the outer element is then closed with the same name
    // used in its opening tag.
    buffer.append("</div>");

    buffer.append("</").append(elementName).append('>');

    final String finalBody = buffer.toString();
    return finalBody;
  }

  /**
   * Example: with no intro-text parameter and id "projectdoc-homepage-related-refs", the space
   * property named by ASIDE_PANEL_INTRO followed by ".projectdoc-homepage-related-refs" is looked
   * up first. If that is blank and the hide-intro flag is off, the localized related-information
   * intro is used.
   */
  private String calcText(final Map<String, String> parameters,
      final ConversionContext conversionContext, final String paramName,
      final PropertyName spacePropertyName) {
    String text = getParameter(parameters, paramName, null);
    if (StringUtils.isBlank(text)) {
      final String id = getElementId(parameters);
      final String name = spacePropertyName.getName();
      final SpaceAdminConsole console =
          spaceAdminCenter.ensureConsoleFor(conversionContext);
      if (StringUtils.isNotBlank(id)) {
        // The property key is the base name, a dot and the element id; without an id this lookup
        // is skipped.
        text = console.getPropertyAsString(name + '.' + id, null);
      }
      // The localized default applies only to the two related-refs ids, and only when the space
      // flag for hiding that intro is not true.
      if (StringUtils.isBlank(text) && !console.getPropertyAsBoolean(
          WikiLinkMode.HIDE_RELATED_INFORMATION_INTRO.getName(), false) && (
          "projectdoc-homepage-related-refs".equals(id) || "projectdoc-indexpage-related-refs".equals(id))) {
        text = i18nService.createI18n().getText("projectdoc.content.related-information.intro");
      }
    } else {
      // Only text from the parameter is encoded here; property and i18n text is returned as is.
      text = EncodingUtils.htmlEncode(text);
    }

    return text;
  }

  /**
   * Extro text is read only from its parameter, with no space-property fallback, and is
   * HTML-encoded.
   */
  private void renderText(final Map<String, String> parameters,
      final StringBuilder buffer, final String key) {
    final String text = getParameter(parameters, key, null);
    if (StringUtils.isNotBlank(text)) {
      surroundTextWithParagraph(buffer, EncodingUtils.htmlEncode(text));
    }
  }

  private void surroundTextWithParagraph(final StringBuilder buffer,
      final String text) {
    if (StringUtils.isNotBlank(text)) {
      // Each paragraph ends with a newline after its closing tag.
      buffer.append("<p>").append(text).append("</p>\n");
    }
  }
}
