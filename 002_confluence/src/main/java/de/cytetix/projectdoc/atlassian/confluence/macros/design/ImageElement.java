/*
 * Renders a div holding a text overlay built from the macro body and an image. The image appears
 * either as the CSS background of the div or as an img element after the overlay. Its source is
 * the download path of a named attachment prefixed with the global base URL, or else the url
 * parameter. The attachment is looked up on the page that calcEntity picks from the page parameter
 * or the current context. Styles for the container, the overlay and the img come from three
 * separate parameters; in background mode the container styles are merged into one style value.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.design;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.settings.SettingsManager;

import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders an image with a text overlay.
 */
public class ImageElement extends AbstractHtmlElement {
  // ********************************* Fields *********************************

  /**
   * The name of the parameter to specify the image to use.
   */
  private static final String PARAM_ATTACHMENT = "name";

  /**
   * The name of the parameter to specify the image by its full URL.
   */
  private static final String PARAM_URL = "url";

  /**
   * The name of the parameter to specify the styles for the container of the
   * text.
   */
  private static final String PARAM_TEXT_STYLES = "text-styles";

  /**
   * The name of the parameter to specify the styles for the image.
   */
  private static final String PARAM_IMAGE_STYLES = "image-styles";

  /**
   * Flag to indicate if the image should be rendered in the background.
   */
  private static final String PARAM_RENDER_AS_BGIMAGE =
      "render-image-in-background";

  /**
   * Supplies the global base URL that is put in front of attachment download paths.
   */
  private final SettingsManager settingsManager;

  // ****************************** Initialization ****************************

  public ImageElement(final CoreMacroServices core,
      final SettingsManager settingsManager) {
    super(core);
    this.settingsManager = settingsManager;
  }

  // ****************************** Business Methods **************************

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    final String elementId = getElementId(parameters);
    final boolean uniqueId = isUniqueId(parameters);
    final String title = getTitle(parameters);
    // Defaults to true, so unless the parameter is false no img element is written and the image
    // appears only as a background.
    final boolean renderAsBgImage =
        getParameterAsBoolean(parameters, PARAM_RENDER_AS_BGIMAGE, "true");

    // The entity is resolved even when the url parameter is used; getImageSource reads it only for
    // attachment names.
    final ContentEntityObject entity = calcEntity(parameters, conversionContext);
    final String imgSrc = getImageSource(parameters, entity);

    final StringBuilder buffer = new StringBuilder(256);
    buffer.append("<div");

    // attributes
    if (StringUtils.isNotBlank(elementId)) {
      if (uniqueId) {
        EncodingUtils.appendEncodedIdAttribute(buffer, conversionContext,
            elementId);
      } else {
        EncodingUtils.appendEncodedAttribute(buffer, "id", elementId);
      }
    }
    final CssHandler cssHandler =
        new CssHandler("projectdoc-image-element");
    cssHandler.handleCssSelectors(parameters, buffer);
    // Background mode with no image source falls back to plain styles, so the div gets only the
    // styles parameter.
    if (renderAsBgImage && StringUtils.isNotBlank(imgSrc)) {
      // Example: source "/img/x.png" with styles "height: 200px" gives "background-image:
      // url(/img/x.png); background-position: bottom center; background-size: cover; height:
      // 200px", which is then attribute-encoded. The user styles come last, so in CSS they
      // override the defaults.
      final String styles =
          "background-image: url(" + imgSrc + "); background-position: bottom center; background-size: cover; "
              + getParameter(parameters, PARAM_STYLES, "");

      EncodingUtils.appendEncodedAttribute(buffer, "style", styles);
    } else {
      applyStyles(parameters, PARAM_STYLES, buffer);
    }
    if (StringUtils.isNotBlank(title)) {
      EncodingUtils.appendEncodedAttribute(buffer, "title", title);
    }

    buffer.append('>');

    // text overlay
    renderTextElement(parameters, body, buffer);

    // the image
    if (!renderAsBgImage) {
      // In img mode the image follows the overlay inside the div; an empty source writes no img at
      // all.
      renderImageElement(parameters, imgSrc, buffer);
    }

    buffer.append("</div>");

    final String finalBody = buffer.toString();
    return finalBody;
  }

  /**
   * The overlay is always written, even for an empty body. The body is unwrapped first when unwrap
   * is true and is inserted without encoding.
   */
  private void renderTextElement(final Map<String, String> parameters,
      final String body, final StringBuilder buffer) {
    final String cleanedBody = cleanBody(parameters, body);
    buffer
        .append("<div class=\"projectdoc-image-overlay\"");
    applyStyles(parameters, PARAM_TEXT_STYLES, buffer);
    // The inner div wraps the body inside the styled overlay container.
    buffer.append("><div>").append(cleanedBody).append("</div></div>");
  }

  private void renderImageElement(final Map<String, String> parameters,
      final String imgSrc, final StringBuilder buffer) {
    if (StringUtils.isNotBlank(imgSrc)) {
      buffer.append("<img class=\"projectdoc-image\"");
      applyStyles(parameters, PARAM_IMAGE_STYLES, buffer);
      // The source is attribute-encoded here; in background mode it is encoded instead as part of
      // the whole style value.
      buffer.append(" src=\"").append(EncodingUtils.encodeHtmlAttributeValue(imgSrc))
          .append("\"></img>");
    }
  }

  /**
   * A name takes priority over url. For the name "chart.png" the result is the base URL followed
   * by the download path that the attachment manager gives for that name on the entity. The url
   * parameter is read only when the name is blank, and null is returned when neither is given.
   */
  @CheckForNull
  private String getImageSource(final Map<String, String> parameters,
      final ContentEntityObject entity) {
    String imgUrl = getParameter(parameters, PARAM_ATTACHMENT, null);
    if (StringUtils.isBlank(imgUrl)) {
      imgUrl = getParameter(parameters, PARAM_URL, null);
    } else {
      final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
      imgUrl = baseUrl + attachmentManager.getAttachmentDownloadPath(entity, imgUrl);
    }
    return imgUrl;
  }
}
