/*
 * Transcludes part of a remote HTML page. handleResponse fetches the URL through the inherited
 * urlService and sets pretty-printed HTML output. It then uses HtmlSnippetHelper with the
 * snippet-id as a CSS selector and passes the cleaned fragment, together with the response, to
 * renderSnippet. A blank selector or a selector with no match falls through to the selector error,
 * and a restricted URI yields that exception's own message. The text-based extractor path is not
 * supported, and plain rendering is on by default.
 */
package de.cytetix.projectdoc.extension.infosys.macros.transclude;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFetchException;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFromUrlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.HtmlDocumentResponse;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.RestrictedUriException;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.creator.DocumentCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.PlaceholderReplacerService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;

/**
 * Macro that returns the part of a fetched HTML document that is selected by
 * a snippet selector.
 */
public class HtmlSnippetMacro
    extends AbstractTransclusionInformationSystemMacro
{
  // ********************************* Fields *********************************

  private static final String PARAM_RESOLVE_URLS = "resolve-urls";

  // ****************************** Methods ***********************************

  public HtmlSnippetMacro(final ProjectdocUser user,
      final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PlaceholderReplacerService replacerService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final DocumentCreatorService creator,
      final DocumentFromUrlService urlService,
      final OutboundWhitelist outboundWhitelist)
  {
    super(user, customAppService, shortcutLinksManager, spaceAdminCenter,
        documentService, replacerService, xhtmlContentNoMetrics, creator,
        urlService, outboundWhitelist);
  }

  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.NONE;
  }

  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.BLOCK;
  }

  // ****************************** Inherited Methods *************************

  @Override
  protected String handleResponse(final I18NBean i18n,
      final Map<String, String> parameters, final ConversionContext context,
      final ProjectdocMacroContext macroContext, final String url)
      throws UnsupportedEncodingException, IOException, RuntimeException,
      DocumentFetchException
  {
    // Without a snippet-id nothing is fetched at all; control goes straight to the error render at
    // the end.
    final String snippetId = getParameter(parameters, "snippet-id", null);
    if (StringUtils.isNotBlank(snippetId))
    {
      // A null encoding leaves charset detection to the fetch.
      final String encoding = getParameter(parameters, "encoding", null);
      try
      {

        // Only RestrictedUriException is caught below; other fetch and I/O failures propagate to
        // the caller.
        final HtmlDocumentResponse response =
            urlService.fetchResponse(url, encoding);
        final Document document = response.getDocument();
        // These settings shape the outerHtml and cleaned output that the helper produces: HTML
        // syntax with pretty printing and a two-space indent. The charset is set only when the
        // user gave one.
        if (encoding != null)
        {
          document.outputSettings(document.outputSettings().prettyPrint(true)
              .syntax(Document.OutputSettings.Syntax.html).indentAmount(2)
              .charset(encoding));
        }
        else
        {
          document.outputSettings(document.outputSettings().prettyPrint(true)
              .syntax(Document.OutputSettings.Syntax.html).indentAmount(2));
        }

        // resolve-urls defaults to true; true passes the page URL so that links become absolute,
        // and false passes null so that relative links are kept.
        final boolean resolveUrls =
            getParameterAsBoolean(parameters, PARAM_RESOLVE_URLS, "true");
        final String plainSnippet =
            new HtmlSnippetHelper(encoding).extractSnippet(resolveUrls ? url
                : null, snippetId, document);
        // A null snippet means the selector matched nothing, so the selector error below is
        // rendered.
        if (plainSnippet != null)
        {
          final String content =
              renderSnippet(parameters, context, i18n, macroContext, url,
                  plainSnippet, response);
          return content;
        }
      }
      catch (final RestrictedUriException e)
      {
        // The restriction error is returned in place of the snippet.
        return e.createErrorMessage(i18n);
      }
    }

    // Reached both when snippet-id is blank and when it matched nothing, so snippetId may be null
    // here.
    return renderError(i18n,
        "projectdoc.macros.infosys.transclude.selector.error", url, null,
        snippetId);
  }

  @Override
  protected SnippetExtractor createSnippetExtractor(final I18NBean i18n,
      final Map<String, String> parameters, final String url)
  {
    // handleResponse here never uses a text extractor; any call fails with
    // UnsupportedOperationException.
    throw new UnsupportedOperationException(
        "createSnippetExtractor(...) is not supported!");
  }

  @Override
  protected boolean isRenderPlain(final Map<String, String> parameters)
  {
    // Plain rendering applies unless the plain parameter is set to false.
    return getParameterAsBoolean(parameters, "plain", "true");
  }
}
