/*
 * Renders the inline output of a macro for a resource on a configured information system, and
 * serves as the shared base of the link and image macros. execute resolves the system type and id
 * from the parameters, builds the system through InformationSystemFactory and wraps the current
 * page as a rendering document. It then hands a fresh GenericSystem output buffer to the
 * subclass's renderLink and reads that buffer back as the macro's HTML. calcLabel, calcTooltip and
 * calcExistenceCss give subclasses the link text, the title attribute and an extra CSS class, each
 * driven by macro parameters and placeholder replacement. Errors come back as a rendered error
 * box, not as an exception.
 */
package de.cytetix.projectdoc.extension.infosys.macros.generic;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.creator.DocumentCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.PlaceholderReplacerService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.ReplacerContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.infosys.macros.AbstractInformationSystemMacro;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystemFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for macros rendering content for a resource on a generic
 * information system.
 */
public abstract class AbstractGenericSystemLinkMacro
    extends AbstractInformationSystemMacro {
  // ********************************* Fields *********************************

  protected static final String PARAM_FILE = "file";

  /**
   * Read by GenericSystem.createUri to join the system's base URL and the file; "/" is used when
   * it is absent.
   */
  protected static final String PARAM_DELIMITER = "delimiter";

  /**
   * When true and a file is given, calcLabel uses the whole resolved URL instead of the file as
   * link text.
   */
  private static final String PARAM_FULL_URL = "render-full-url";

  /**
   * Optional link text; placeholders in it are replaced before use, and it overrides both file and
   * system id.
   */
  protected static final String PARAM_LABEL = "label";

  public static final String PARAM_TITLE = "title";

  /**
   * Turns on the HEAD request in calcExistenceCss; it is read there with getPropertyAsBoolean, not
   * getParameter.
   */
  protected static final String PARAM_CHECK = "check";

  // ****************************** Initialization ****************************

  protected AbstractGenericSystemLinkMacro(final ProjectdocUser user,
      final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PlaceholderReplacerService replacerService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final DocumentCreatorService creator,
      final OutboundWhitelist outboundWhitelist) {
    super(user, customAppService, shortcutLinksManager, spaceAdminCenter,
        documentService, replacerService, xhtmlContentNoMetrics, creator,
        outboundWhitelist);
  }

  @Override
  public Macro.BodyType getBodyType() {
    return Macro.BodyType.NONE;
  }

  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.INLINE;
  }

  @Override
  public String execute(final Map<String, String> parameters, final String body,
      final ConversionContext context) throws MacroExecutionException {
    // Created outside the try so the catch block can still localize its error box.
    final I18NBean i18n = user.createI18n();

    try {
      final ProjectdocMacroContext macroContext =
          createMacroContext(parameters, body, context);

      final InformationSystemFactory factory = new InformationSystemFactory(
          customAppService, shortcutLinksManager, macroContext);
      // The type is resolved first because its value becomes the fallback system id.
      final String systemType = getSystemType(parameters);
      // With no "system-id" parameter and getDefaultSystemId returning null, the id falls back to
      // the type: no parameters at all gives type "generic" and id "generic".
      final String systemId = getSystemId(parameters, systemType);
      final InformationSystem system = factory.create(systemId, systemType);

      // No document name given: the document of the conversion context is used.
      final String document = null;

      // The null document name makes the fetch use the page of the conversion context; a null
      // result leads to the error box below.
      final PropertiesDocument propertiesDocument =
          creator.fetchDocument(context, document);
      if (propertiesDocument != null) {
        final RenderingPropertiesDocument renderingDocument =
            RenderingPropertiesDocument.create(spaceAdminCenter, i18n,
                propertiesDocument, context, creator, documentService);

        final ReplacerContext replacerContext =
            ReplacerContext.create(macroContext, renderingDocument);

        final GenericSystem genericSystem =
            createSystem(macroContext, system);

        // Must run before createContent, because renderLink fills genericSystem's buffer; reading
        // it earlier would return an empty string.
        renderLink(replacerContext, genericSystem);

        final String content = genericSystem.createContent();
        return content;
      } else {
        // Without a document nothing is rendered, and the macro returns a localized error box
        // instead of link HTML.
        final String title = i18n.getText(
            "de.cytetix.atlassian.cytetix-projectdoc-infosys-extension.error.failedToRender");
        final String message = i18n.getText(
            "de.cytetix.atlassian.cytetix-projectdoc-infosys-extension.error.draft");
        final String errorMessage = MessageRenderer
            .renderErrorMessageBox(title, message);
        return errorMessage;
      }
    } catch (final Exception e) {
      // Every exception ends here, including URISyntaxException or IllegalArgumentException from
      // renderLink; its message is HTML-encoded before it goes into the box.
      final String title = i18n.getText(
          "de.cytetix.atlassian.cytetix-projectdoc-infosys-extension.error.failedToRender");
      final String message =
          i18n.getText("projectdoc.macros.infosys.generic.error.cannotRenderMacro",
              new String[] { EncodingUtils.htmlEncode(e.getMessage()) });
      final String errorMessage =
          MessageRenderer.renderErrorMessageBox(title, message);
      return errorMessage;
    }
  }

  /**
   * Resolves the id in two steps: first the "system-id" parameter or getDefaultSystemId, then, if
   * that is blank, the given default, which execute passes as the system type.
   */
  protected String getSystemId(final Map<String, String> parameters,
      final String defaultId) {
    String id = getSystemId(parameters);
    if (StringUtils.isBlank(id)) {
      id = defaultId;
    }
    return getParameter(parameters, "system-id", id);
  }

  protected String getSystemId(final Map<String, String> parameters) {
    final String id =
        getParameter(parameters, "system-id", getDefaultSystemId());
    return id;
  }

  protected String getSystemType(final Map<String, String> parameters) {
    return getParameter(parameters, "system-type", getDefaultSystemType());
  }

  /**
   * Subclasses can return a fixed id here; null lets the system type serve as the id.
   */
  protected String getDefaultSystemId() {
    return null;
  }

  protected String getDefaultSystemType() {
    return "generic";
  }

  /**
   * Hook for subclasses to supply their own GenericSystem subtype; the base builds a plain one for
   * each execute call.
   */
  protected GenericSystem createSystem(final ProjectdocMacroContext macroContext,
      final InformationSystem system) {
    return new GenericSystem(macroContext, system);
  }

  /**
   * Implementations append HTML to the given system; whatever they append becomes the macro
   * output. Exceptions thrown here are turned into an error box by execute.
   */
  protected abstract void renderLink(ReplacerContext replacerContext,
      GenericSystem system) throws URISyntaxException, IllegalArgumentException;

  /**
   * Checks with a HEAD request whether the resource answers with status 200.
   */
  protected static boolean exists(final URI uri) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) uri.toURL().openConnection();
      // Connecting and reading are each limited to five seconds, which bounds how long a check can
      // hold up page rendering.
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setRequestMethod("HEAD");
      // Only exactly 200 counts; a 404 or a 204 both give false.
      final boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
      return ok;
    } catch (RuntimeException | IOException e) {
      return false;
    } finally {
      // The connection stays null when the failure happens before it is opened.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Without a "label" parameter, the text depends on file and render-full-url; with one, the
   * replaced label is always used.
   */
  protected String calcLabel(final ReplacerContext replacerContext,
      final String systemId, final URI url, final String file) {
    final ProjectdocMacroContext macroContext =
        replacerContext.getMacroContext();

    final boolean renderFullUrl =
        macroContext.getParameterAsBoolean(PARAM_FULL_URL, false);

    final String originalLabel =
        macroContext.getParameter(PARAM_LABEL, null);

    if (originalLabel == null) {
      // For example, file "docs/a.pdf" gives "docs/a.pdf", or the full URI when render-full-url is
      // true; a null file gives the system id.
      return file != null ? (renderFullUrl ? url.toString() : file) : systemId;
    }

    final String label = replacerService.runReplacements(replacerContext,
        originalLabel);
    return label;
  }

  protected String calcTooltip(final ReplacerContext replacerContext) {
    final ProjectdocMacroContext macroContext =
        replacerContext.getMacroContext();

    final String originalTitle =
        macroContext.getParameter(PARAM_TITLE, null);

    // A blank or missing title yields null, so the link macro writes no title attribute.
    if (StringUtils.isBlank(originalTitle)) {
      return null;
    }

    final String tooltip = replacerService.runReplacements(replacerContext,
        originalTitle);
    return tooltip;
  }

  /**
   * Public and static, so it can be used without a macro instance; it performs a network request
   * only when the check is on.
   */
  public static String calcExistenceCss(ProjectdocMacroContext macroContext, URI uri) {
    final boolean checkExistence = macroContext.getPropertyAsBoolean(PARAM_CHECK, false);

    final String cssExistence;
    if (checkExistence) {
      final boolean exists = exists(uri);
      // The leading space lets the value be appended directly after other class names.
      cssExistence = exists
          ? " projectdoc-resource-exists"
          : " projectdoc-resource-not-exists";
    } else {
      // An empty string when the check is off, so no request is made and no class is added.
      cssExistence = "";
    }

    return cssExistence;
  }
}
