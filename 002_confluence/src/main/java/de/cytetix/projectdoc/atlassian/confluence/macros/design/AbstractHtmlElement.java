package de.cytetix.projectdoc.atlassian.confluence.macros.design;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.HtmlDisblocker;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper methods for macros that render HTML.
 */
public abstract class AbstractHtmlElement extends LicenseMacro {
  // ********************************* Fields *********************************

  /**
   * The name of the parameter to specify the Confluence page from which the
   * text is picked up.
   */
  protected static final String PARAM_PAGE = "page";

  /**
   * The name of the parameter to specify the ID of the generated HTML code.
   */
  private static final String PARAM_ID = "id";

  /**
   * The name of the parameter to specify if the ID is unique.
   */
  private static final String PARAM_SUPPORT_UNIQUE_ID = "support-unique-id";

  /**
   * The name of the parameter to specify the styles to put on the HTML code.
   */
  protected static final String PARAM_STYLES = "styles";

  /**
   * The name of the parameter to unwrap certain HTML blocks like paragraph from
   * the body of the macro.
   */
  private static final String PARAM_UNWRAP = "unwrap";

  // ****************************** Initialization ****************************

  protected AbstractHtmlElement(final CoreMacroServices core) {
    // Core services go to the licensing base class, which exposes the managers used by subclasses,
    // such as pageManager and attachmentManager.
    super(core);
  }

  // ****************************** Business Methods **************************

  @Override
  public Macro.BodyType getBodyType() {
    // A rich text body lets subclasses wrap arbitrary page markup; subclasses without a body
    // override this.
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType() {
    // Inline by default so the element can sit inside a paragraph; block-level panels override
    // this.
    return Macro.OutputType.INLINE;
  }

  /**
   * Returns null when no id was given; callers check for blank before writing an id attribute.
   */
  protected String getElementId(final Map<String, String> parameters) {
    final String elementId = getParameter(parameters, PARAM_ID, null);
    return elementId;
  }

  /**
   * Defaults to true, so an id is made unique per conversion context unless the parameter is
   * explicitly false.
   */
  protected boolean isUniqueId(final Map<String, String> parameters) {
    final boolean uniqueId =
        getParameterAsBoolean(parameters, PARAM_SUPPORT_UNIQUE_ID, "true");
    return uniqueId;
  }

  protected String getTitle(final Map<String, String> parameters) {
    return getParameter(parameters, "title", null);
  }

  protected String getStyles(final Map<String, String> parameters) {
    final String styles = getParameter(parameters, PARAM_STYLES, null);
    return styles;
  }

  /**
   * Unwrapping is off by default; only when "unwrap" is true are top-level blocks such as
   * paragraphs stripped from the body.
   */
  protected static String cleanBody(final Map<String, String> parameters,
      final String body) {
    final boolean unwrap = getParameterAsBoolean(parameters, PARAM_UNWRAP, "false");
    if (unwrap) {
      final HtmlDisblocker helper = new HtmlDisblocker();
      final String cleanBody = helper.removeToplevelBlocks(body);
      return cleanBody;
    }
    return body;
  }

  /**
   * A blank page parameter means the page being rendered; otherwise the named page is looked up
   * relative to the conversion context.
   */
  protected ContentEntityObject calcEntity(
      final Map<String, String> parameters, final ConversionContext conversionContext) {
    final String pageName = getParameter(parameters, PARAM_PAGE, null);
    if (StringUtils.isBlank(pageName)) {
      return conversionContext.getEntity();
    }

    final PageHelper helper = new PageHelper(pageManager);
    final ContentEntityObject entity =
        helper.fetchContentEntityObject(conversionContext, pageName);
    return entity;
  }

  /**
   * The key selects which style parameter to read, so one helper serves the outer, text and image
   * styles. Blank values add no attribute.
   */
  protected void applyStyles(final Map<String, String> parameters,
      final String key, final StringBuilder buffer) {
    final String imageStyles = getParameter(parameters, key, null);
    if (StringUtils.isNotBlank(imageStyles)) {
      EncodingUtils.appendEncodedAttribute(buffer, "style", imageStyles);
    }
  }
}
