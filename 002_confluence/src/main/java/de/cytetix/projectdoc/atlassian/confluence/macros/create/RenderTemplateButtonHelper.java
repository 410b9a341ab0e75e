/*
 * Produces the markup that lets a user create a page. When a blueprint key is given, through the
 * parameter or a default, the markup is a Confluence blueprint button. Otherwise it is a plain
 * link to Confluence's create page action. A short doctype name without a colon is mapped to the
 * doctype's full module key through ProjectdocDoctypeService before CreateButtonTxService is
 * called. The caller supplies the name of the label parameter, so each macro can read its label
 * from its own parameter. The shorter renderTemplateButton overloads pass null for the CSS
 * replacement and for the default key.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.create;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctype;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements a common but {@link CreateButtonTxService}-specific functionality
 * used by diverse macros to render the button.
 *
 */
public class RenderTemplateButtonHelper {

  //
  // CONSTANTS
  //

  /**
   * The identifier of the parameter for the blueprint module complete key. Used
   * if specific buttons for content types are needed.
   */
  private static final String PARAM_BLUEPRINT_MODULE_COMPLETE_KEY = "blueprint-module-complete-key";

  //
  // FIELDS
  //

  private final BootstrapManager bootstrapManager;
  private final ProjectdocDoctypeService doctypeService;
  private final CreateButtonTxService createButtonService;

  /**
   * The parameter name of the button label.
   */
  private final String labelKey;

  //
  // CONSTRUCTION
  //

  public RenderTemplateButtonHelper(final BootstrapManager bootstrapManager,
      final ProjectdocDoctypeService doctypeService,
      final CreateButtonTxService createButtonService, final String labelKey) {
    this.bootstrapManager = bootstrapManager;
    this.doctypeService = doctypeService;
    this.createButtonService = createButtonService;

    this.labelKey = labelKey;
  }

  //
  // OPERATIONS
  //

  public BlueprintRenderResult renderTemplateButton(
      final Map<String, String> parameters, final ConversionContext context,
      final Space space, final String title, final String linkLabel) {
    return renderTemplateButton(parameters, context, space, title, linkLabel,
        null);
  }

  public BlueprintRenderResult renderTemplateButton(
      final Map<String, String> parameters, final ConversionContext context,
      final Space space, final String title, final String linkLabel,
      final String cssReplacement) {
    return renderTemplateButton(parameters, context, space, title, linkLabel,
        cssReplacement, null);
  }

  public BlueprintRenderResult renderTemplateButton(
      final Map<String, String> parameters, final ConversionContext context,
      final Space space, final String title, final String linkLabel,
      final String cssReplacement,
      @Nullable final String blueprintDefaultKey) {
    // Without a space there is nothing to create into. An empty but successful result is returned,
    // and it renders as nothing.
    if (space == null) {
      return BlueprintRenderResult.empty();
    }

    // The parameter takes precedence over blueprintDefaultKey. A blank result selects the plain
    // link path further down.
    final String parameterValue = MacroUtils.getParameter(parameters,
        PARAM_BLUEPRINT_MODULE_COMPLETE_KEY, blueprintDefaultKey);
    if (StringUtils.isNotBlank(parameterValue)) {
      final String blueprintModuleCompleteKey;
      // a complete module key will contain the colon
      if (parameterValue.indexOf(':') == -1) {
        // A name such as glossary is looked up as a doctype. An unknown name is passed on
        // unchanged, and the service resolves or rejects it.
        final ProjectdocDoctype doctype =
            doctypeService.getDoctype(parameterValue);
        if (doctype != null) {
          blueprintModuleCompleteKey =
              doctype.createDoctypeModuleCompleteKey().getCompleteKey();
        } else {
          blueprintModuleCompleteKey = parameterValue;
        }
      } else {
        blueprintModuleCompleteKey = parameterValue;
      }

      // The label key comes from the caller's label parameter first, then from linkLabel, then
      // from a fixed default key.
      final String buttonLabelKey = MacroUtils.getParameter(parameters,
          labelKey,
          linkLabel != null ? linkLabel
              : "projectdoc.macro.create-one-document.button.label");

      // No content blueprint ID is passed, so the blueprint is identified by the module key alone.
      // The title becomes the new page's title.
      BlueprintRenderResult result = createButtonService.renderBlueprintButton(
          space, null, blueprintModuleCompleteKey, buttonLabelKey, title);

      // Swaps the standard AUI button class for the caller's classes and adds launching-dialog;
      // for example, btn turns aui-button create-from-template-button into btn
      // create-from-template-button launching-dialog. A failed result is returned untouched.
      if (cssReplacement != null && result.isSuccessful()) {
        final String content = result.getContent();
        final String channged =
            content.replace("aui-button create-from-template-button",
                cssReplacement
                    + " create-from-template-button launching-dialog");
        result = BlueprintRenderResult.success(channged);
      }
      return result;
    }

    // Without a blueprint key the markup is a plain create-page link, and it is still wrapped as a
    // success.
    return BlueprintRenderResult
        .success(createCreatePageUrl(cssReplacement, linkLabel, context, space));
  }

  private String createCreatePageUrl(final String cssReplacement,
      final String linkLabel, final ConversionContext context,
      final Space space) {
    // The current entity's ID becomes fromPageId. Without an entity no link is built and an empty
    // string is returned.
    final ContentEntityObject entity = context.getEntity();
    if (entity == null) {
      return "";
    }

    final StringBuilder buffer = new StringBuilder(256);
    buffer.append("<a class=\"").append(EncodingUtils.encodeHtmlAttributeValue(cssReplacement)).append('"');

    buffer.append(" href=\"");
    buffer.append(bootstrapManager.getWebAppContextPath());
    final long parentId = entity.getId();

    final String spaceKey = space.getKey();
    // Opens Confluence's create page action in the space, with the link label as the proposed
    // title. The query values are URL-encoded, and the label is HTML-encoded again for the anchor
    // text.
    buffer.append("/pages/createpage.action?");
    buffer.append("spaceKey=").append(EncodingUtils.encodeUrl(spaceKey));
    buffer.append("&title=").append(EncodingUtils.encodeUrl(linkLabel));
    buffer.append("&linkCreation=true");
    buffer.append("&fromPageId=").append(parentId);

    final String encodedLinkLabel = EncodingUtils.htmlEncode(linkLabel);
    buffer.append("\">").append(encodedLinkLabel).append("</a>");

    final String markup = buffer.toString();
    return markup;
  }

}
