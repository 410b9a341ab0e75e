/*
 * Fetches a remote document by URL, cuts a snippet out of it and renders that snippet as a code
 * block or returns it as plain text. execute first fills in defaults from the space console and
 * resolves the properties document. It then takes the URL from the "url" parameter or from a
 * document property, and may set a code title according to the space's title strategy.
 * handleResponse fetches by one of two routes. A parsed HTML document can be queried by snippet id
 * through HtmlSnippetHelper, or the content is streamed through a whitelist-checked URI and cut
 * out by a subclass-supplied SnippetExtractor, using a snippet id or line ranges. The response
 * status then decides between an error box and rendering. Exceptions are turned into error message
 * boxes, and the caller's parameter map is changed along the way: defaults, "code-title" and
 * "code-language" are written into it.
 */
package de.cytetix.projectdoc.extension.infosys.macros.transclude;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.code.CodeProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.code.CodeSnippetRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.code.CodeUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlLinkUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFetchException;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFromUrlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.HtmlDocumentResponse;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.RemoteResponse;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.RestrictedUriException;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.StreamHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.creator.DocumentCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.PlaceholderReplacerService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.ReplacerContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.Parameters;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.infosys.macros.AbstractInformationSystemMacro;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Macro abstraction to handle external remote documents.
 */
public abstract class AbstractTransclusionInformationSystemMacro
    extends AbstractInformationSystemMacro {
  // ********************************* Fields *********************************

  // ---> Constants <-----------------------------------------------------------

  /**
   * Prefix for space property names.
   */
  private static final String COMPONENT_PREFIX =
      "projectdoc.extension.information-systems.transclusion";

  /**
   * Used only to log, at debug level, the URL about to be fetched.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractTransclusionInformationSystemMacro.class);

  /**
   * How this id is applied depends on PARAM_SNIPPET_ID_IS_QUERY. When set, it takes precedence
   * over PARAM_LINES in the streaming path.
   */
  protected static final String PARAM_SNIPPET_ID = "snippet-id";

  /**
   * When true and a snippet id is given, the id is run against the parsed HTML document instead of
   * going to the subclass extractor.
   */
  public static final String PARAM_SNIPPET_ID_IS_QUERY =
      "snippet-id-query";

  protected static final String PARAM_ENCODING = "encoding";

  public static final String PARAM_USE_EXTRA_SNIPPET_MARKER =
      "use-extra-snippet-marker";

  /**
   * When blank, createUrl falls back to the link found in the property named by PARAM_PROPERTY.
   */
  protected static final String PARAM_URL = "url";
  
  /**
   * Names the document property that holds the link; when absent, the localized text for
   * "projectdoc.doctype.common.reference" is used as the name.
   */
  protected static final String PARAM_PROPERTY = "property";

  /**
   * Line selection handed to LineNumbersMatcher; it is used only when no snippet id is given.
   */
  public static final String PARAM_LINES = "lines";

  /**
   * When true, the extracted snippet is returned as is, without going through the code renderer.
   */
  protected static final String PARAM_PLAIN = "plain";

  /**
   * The space property name is the component prefix plus ".lines"; its value becomes PARAM_LINES
   * when the macro leaves that parameter blank.
   */
  public static final PropertyName LINES_PER_DEFAULT =
      new PropertyName(COMPONENT_PREFIX + ".lines", PARAM_LINES, false);

  // ---> Services <------------------------------------------------------------

  protected final DocumentFromUrlService urlService;

  // **************************** Initialization **********************************

  public static String getDefaultLinesValue(
      final SpaceAdminConsole console) {
    // May be null or blank when the space sets no default; provideDefaults checks for that before
    // using it.
    final String value =
        console.getPropertyAsString(LINES_PER_DEFAULT.getName());
    return value;
  }

  protected AbstractTransclusionInformationSystemMacro(
      final ProjectdocUser user, final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PlaceholderReplacerService replacerService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final DocumentCreatorService creator,
      final DocumentFromUrlService urlService,
      final OutboundWhitelist outboundWhitelist) {
    super(user, customAppService, shortcutLinksManager, spaceAdminCenter,
        documentService, replacerService, xhtmlContentNoMetrics, creator,
        outboundWhitelist);
    // Serves both fetch routes: fetchResponse for HTML snippet queries and stream for everything
    // else.
    this.urlService = urlService;
  }

  // ************************************ Macro *****************************************

  @Override
  public String execute(final Map<String, String> parameters, final String body,
      final ConversionContext context) throws MacroExecutionException {
    // The console is needed before anything else, because provideDefaults reads space-level
    // settings from it.
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(context);
    // Writes into the caller's map before the macro context is created, so the context is given
    // the map with the defaults already filled in.
    provideDefaults(parameters, console);

    final I18NBean i18n = user.createI18n();

    try {
      final ProjectdocMacroContext macroContext =
          createMacroContext(parameters, body, context);
      // The document name passed here is always null and is never taken from the parameters.
      final String document = null;
      final PropertiesDocument propertiesDocument =
          creator.fetchDocument(context, document);

      // A null document leads to the message box keyed as the draft error, and nothing is fetched.
      if (propertiesDocument != null) {
        final RenderingPropertiesDocument renderingDocument =
            RenderingPropertiesDocument.create(spaceAdminCenter, i18n,
                propertiesDocument, context, creator, documentService);
        final ReplacerContext replacerContext =
            ReplacerContext.create(macroContext, renderingDocument);
        // A null URL ends the call with empty output; a blank but non-null URL carries on to the
        // fetch.
        final String url = createUrl(i18n, replacerContext, body);
        if (url == null) {
          return "";
        }

        // A title is derived only when the user set none. FILE_NAME uses the decoded last path
        // segment, PATH uses the full URL, and any other strategy leaves the title unset.
        if (StringUtils
            .isBlank(parameters.get("code-title"))) {
          final String titleStrategyValue =
              console.getPropertyAsString(TitleStrategy.SP_RENDER_TITLE
                  .getName());
          final TitleStrategy titleStrategy =
              TitleStrategy.fromString(titleStrategyValue);
          // For example, a URL ending in "/src/Main%20Class.java" gives the title "Main
          // Class.java".
          if (TitleStrategy.FILE_NAME == titleStrategy) {
            final String title = calcFileName(url);
            if (StringUtils.isNotBlank(title)) {
              parameters.put("code-title", title);
            }
          } else if (TitleStrategy.PATH == titleStrategy
              && StringUtils.isNotBlank(url)) {
            parameters.put("code-title", url);
          }
        }

        return handleResponse(i18n, parameters, context, macroContext, url);
      } else {
        final String title = i18n.getText(
            "de.cytetix.atlassian.cytetix-projectdoc-infosys-extension.error.failedToRender");
        final String message = i18n.getText(
            "de.cytetix.atlassian.cytetix-projectdoc-infosys-extension.error.draft");
        final String errorMessage =
            MessageRenderer.renderErrorMessageBox(title, message);
        return errorMessage;
      }
    } catch (final URISyntaxException e) {
      final String title = i18n.getText(
          "de.cytetix.atlassian.cytetix-projectdoc-infosys-extension.error.failedToRender");
      final String message =
          i18n.getText("projectdoc.macros.infosys.transclude.response.uriError",
              new String[] {EncodingUtils.htmlEncode(e.getMessage())});
      return MessageRenderer.renderErrorMessageBox(title, message);
    } catch (final RestrictedUriException e) {
      return e.createErrorMessage(i18n);
    } catch (final Exception e) {
      final String title = i18n.getText(
          "de.cytetix.atlassian.cytetix-projectdoc-infosys-extension.error.failedToRender");
      final String message =
          i18n.getText("projectdoc.macros.infosys.generic.error.cannotRenderMacro",
              new String[] {EncodingUtils.htmlEncode(e.getMessage())});
      return MessageRenderer.renderErrorMessageBox(title, message);
    }
  }

  /**
   * A trailing slash is skipped when searching for the last separator, so ".../dir/" yields "dir/"
   * and ".../dir/a.txt" yields "a.txt". A URL without any slash is used whole.
   */
  private String calcFileName(final String url) {
    final int index;

    if (url.charAt(url.length() - 1) == '/') {
      index = url.lastIndexOf('/', url.length() - 2);
    } else {
      index = url.lastIndexOf('/');
    }

    final String fileName;
    if (index != -1) {
      fileName = url.substring(index + 1);
    } else {
      fileName = url;
    }

    try {
      // URL decoding also turns '+' into a space. UTF-8 is always supported on the Java platform,
      // so the undecoded fallback is practically never reached.
      return URLDecoder.decode(fileName, "UTF-8");
    } catch (final UnsupportedEncodingException e) {
      return fileName;
    }
  }

  /**
   * Code-block defaults come from CodeProperties. Lines are filled in only when the parameter is
   * blank and the space default is not blank, so an explicit user value is never overwritten.
   */
  private void provideDefaults(final Map<String, String> parameters,
      final SpaceAdminConsole console) {
    CodeProperties.provideDefaults(console, parameters);

    if (StringUtils.isBlank(parameters.get(PARAM_LINES))) {
      final String defaultLines = getDefaultLinesValue(console);
      if (StringUtils.isNotBlank(defaultLines)) {
        parameters.put(PARAM_LINES, defaultLines);
      }
    }
  }

  /**
   * Handles the snippet once the response status has passed: it either reports a missing snippet,
   * returns plain text or renders a code block.
   */
  private String renderSnippet(final Map<String, String> parameters,
      final ConversionContext context,
      final ProjectdocMacroContext macroContext,
      final String url,
      final String snippet, final I18NBean i18n,
      final RemoteResponse response)
      throws XMLStreamException, XhtmlException, URISyntaxException {
    // A null snippet means the selector found nothing; the snippet id, which may be null, becomes
    // the fourth message argument.
    if (snippet == null) {
      final String snippetId = getParameter(parameters, PARAM_SNIPPET_ID, null);
      return renderError(i18n, "projectdoc.macros.infosys.transclude.selector.error", url,
          response, snippetId);
    }

    final boolean renderPlain = isRenderPlain(parameters);
    if (renderPlain) {
      return snippet;
    }

    final Parameters params = createParameters(parameters, url);
    final CodeSnippetRenderer renderer =
        new CodeSnippetRenderer(xhtmlContentNoMetrics, macroContext, params,
            context,
            "code-theme-source");
    final String content = renderer.renderXmlSnippet(url, snippet);
    return content;
  }

  /**
   * When CodeUtils recognizes the URL's file extension, the mapped language overwrites any
   * "code-language" the user set. An unknown extension leaves the map unchanged.
   */
  private Parameters createParameters(final Map<String, String> parameters,
      final String url) {
    if (StringUtils.isNotBlank(url)) {
      final String extension = FilenameUtils.getExtension(url);
      final String codeName = CodeUtils.getCodeNameFromExtension(extension);
      if (codeName != null) {
        parameters.put("code-language", codeName);
      }
    }
    return new Parameters(parameters);
  }

  protected boolean isRenderPlain(final Map<String, String> parameters) {
    return getParameterAsBoolean(parameters, PARAM_PLAIN, "false");
  }

  /**
   * Status checks run in a fixed order (not found, not permitted, then failed) before any
   * rendering. Any exception during rendering becomes the "response error" box carrying the
   * exception message.
   */
  protected String renderSnippet(final Map<String, String> parameters,
      final ConversionContext context,
      final I18NBean i18n,
      final ProjectdocMacroContext macroContext,
      final String url,
      final String snippet, final RemoteResponse response) {
    try {
      if (response.isNotFound()) {
        return renderError(i18n, "projectdoc.macros.infosys.transclude.response.notFound", url,
            response);
      } else if (response.isNotPermitted()) {
        return renderError(i18n, "projectdoc.macros.infosys.transclude.response.notPermitted",
            url, response);
      } else if (response.isFailed()) {
        return renderError(i18n, "projectdoc.macros.infosys.transclude.response.failed", url,
            response);
      }

      return renderSnippet(parameters, context, macroContext, url, snippet,
          i18n, response);
    } catch (final Exception e) {
      return renderError(i18n, "projectdoc.macros.infosys.transclude.response.error", url,
          response, e.getMessage());
    }
  }

  /**
   * The status used for error reporting comes from whichever route did the fetch: the HTML
   * document response or the stream handler.
   */
  protected String handleResponse(final I18NBean i18n,
      final Map<String, String> parameters,
      final ConversionContext context,
      final ProjectdocMacroContext macroContext,
      final String url) throws UnsupportedEncodingException, IOException,
      RuntimeException, DocumentFetchException, URISyntaxException, RestrictedUriException {
    final String encoding = getParameter(parameters, PARAM_ENCODING, null);

    final String snippetId = getParameter(parameters, PARAM_SNIPPET_ID, null);
    final boolean isSnippetIdQuery =
        getParameterAsBoolean(parameters, PARAM_SNIPPET_ID_IS_QUERY, "false");

    if (LOG.isDebugEnabled()) {
      LOG.debug("Fetching with URL '{}'.", url);
    }

    final String plainSnippet;
    final RemoteResponse response;
    // The HTML route needs both the query flag and a non-blank id; if either is missing, the
    // content is streamed instead.
    if (isSnippetIdQuery && StringUtils.isNotBlank(snippetId)) {
      final HtmlSnippetHelper htmlHelper = new HtmlSnippetHelper(encoding);
      final HtmlDocumentResponse docResponse =
          urlService.fetchResponse(url, encoding);
      plainSnippet = htmlHelper.extractSnippet(url, snippetId, docResponse
          .getDocument());
      response = docResponse;
    } else {
      // createUri is evaluated before urlService.stream is called, so a URI that is not allowed
      // raises RestrictedUriException before any content is streamed.
      final SnippetExtractor extractor = createSnippetExtractor(i18n, parameters, url);
      final StreamHandler handler =
          new StreamHandler(createUri(url), encoding);
      urlService.stream(url, encoding, handler);
      response = handler.getResponse();

      // The reader reads from the content the handler buffered during streaming, decoded with the
      // requested encoding.
      final Reader reader = handler.getInmemoryReader(encoding);
      // A snippet id takes precedence over PARAM_LINES. With neither set, the matcher is built
      // from null.
      if (StringUtils.isNotBlank(snippetId)) {
        plainSnippet = extractor.extractSnippet(snippetId, reader);
      } else {
        final String lines = getParameter(parameters, PARAM_LINES, null);
        final LineNumbersMatcher matcher = new LineNumbersMatcher(lines);
        plainSnippet = extractor.extractSnippet(matcher, reader);
      }
    }

    final String snippet =
        renderSnippet(parameters, context, i18n, macroContext, url,
            plainSnippet, response);
    return snippet;
  }

  /**
   * For example, an https URI written without a port is rebuilt with port 443, keeping its user
   * info, host, path, query and fragment. Other schemes, and https URIs with an explicit port, are
   * returned unchanged.
   */
  private URI createUri(final String url) throws URISyntaxException, RestrictedUriException {
    final URI uri = LinkValidator.create(url);

    if (!isAllowed(uri)) {
      throw new RestrictedUriException(uri, RestrictedUriException.RestrictionCauseCode.NOT_ON_WHITELIST);
    }

    if (uri.getScheme().equals("https") && uri.getPort() == -1) {
      // make the default HTTPS port explicit
      return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), 443, uri.getPath(), uri.getQuery(), uri.getFragment());
    }

    return uri;
  }

  /**
   * The message arguments are the URL, the status code and the status message, in that order, with
   * the URL and status message HTML-encoded. Without a response, "n/a" stands in for both status
   * values.
   */
  protected String renderError(final I18NBean i18n, final String i18nKey,
      final String url,
      final RemoteResponse response) {
    final String errorMessage;
    if (response != null) {
      final String title = i18n.getText(
          "de.cytetix.atlassian.cytetix-projectdoc-infosys-extension.error.failedToRender");
      final String message = i18n.getText(i18nKey,
          new String[] {EncodingUtils.htmlEncode(url), String.valueOf(response
              .getStatusCode()), EncodingUtils.htmlEncode(response.getStatusMessage())});
      errorMessage = MessageRenderer.renderErrorMessageBox(title, message);
    } else {
      final String title = i18n.getText(
          "de.cytetix.atlassian.cytetix-projectdoc-infosys-extension.error.failedToRender");
      final String message =
          i18n.getText(i18nKey, new String[] {EncodingUtils.htmlEncode(url),
              "n/a", "n/a"});
      errorMessage = MessageRenderer.renderErrorMessageBox(title, message);
    }
    return errorMessage;
  }

  /**
   * Same as above, with a fourth message argument that is HTML-encoded.
   */
  protected String renderError(final I18NBean i18n, final String i18nKey,
      final String url,
      final RemoteResponse response,
      final String param) {
    final String errorMessage;
    if (response != null) {
      final String title = i18n.getText(
          "de.cytetix.atlassian.cytetix-projectdoc-infosys-extension.error.failedToRender");
      final String message = i18n.getText(i18nKey,
          new String[] {EncodingUtils.htmlEncode(url), String.valueOf(response
              .getStatusCode()), EncodingUtils.htmlEncode(response.getStatusMessage()),
              EncodingUtils.htmlEncode(param)});
      errorMessage = MessageRenderer.renderErrorMessageBox(title, message);
    } else {
      final String title = i18n.getText(
          "de.cytetix.atlassian.cytetix-projectdoc-infosys-extension.error.failedToRender");
      final String message =
          i18n.getText(i18nKey, new String[] {EncodingUtils.htmlEncode(url),
              "n/a", "n/a", EncodingUtils.htmlEncode(param)});
      errorMessage = MessageRenderer.renderErrorMessageBox(title, message);
    }
    return errorMessage;
  }

  /**
   * An explicit URL parameter wins. Otherwise the property's rendered value is parsed for a link,
   * and if no link is found, the parameter value (null or blank) is returned unchanged.
   */
  protected String createUrl(final I18NBean i18n ,
      final ReplacerContext replacerContext,
      final String body) throws RestrictedUriException {
    final ProjectdocMacroContext macroContext =
        replacerContext.getMacroContext();

    final String url = macroContext.getParameter(PARAM_URL, null);

    if (StringUtils.isBlank(url)) {
      final String propertyName =
          macroContext.getParameter(PARAM_PROPERTY, i18n.getText("projectdoc.doctype.common.reference"));

      final RenderingPropertiesDocument propertiesDocument =
          replacerContext.getPropertiesDocument();

      final DocumentProperty property =
          propertiesDocument.getProperty(propertyName);

      if (property != null) {
        final String propertyValue =
            property.getRenderedValue();
        final String renderedUrl = HtmlLinkUtils.parseUrl(propertyValue);
        if (StringUtils.isNotBlank(renderedUrl)) {
          return renderedUrl;
        }
      }
    }

    return url;
  }

  /**
   * The returned extractor must be able to select a snippet from the streamed reader either by
   * snippet id or by a LineNumbersMatcher.
   */
  protected abstract SnippetExtractor createSnippetExtractor(final I18NBean i18n,
      final Map<String, String> parameters, final String url);
}
