/*
 * Serves a plain-text GET endpoint that replaces placeholders in the "template" request parameter.
 * doGet picks a page or space from the spaceKey and pageId parameters and checks the user's view
 * permission. It then builds a properties document, user context values and a placeholder replacer
 * around that context. The replacer runs repeatedly until the text settles, and the result is
 * cleaned before it is written. Templates without a "${" marker are echoed unchanged, a denied
 * view gives 403, and an argument problem gives 400 with its message.
 */
package de.cytetix.projectdoc.atlassian.confluence.service.resolver;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nServiceBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateCleaner;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces placeholders in the template passed as request parameter.
 */
public class ResolverServlet extends HttpServlet {
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  /**
   * Access to the logging framework.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ResolverServlet.class);

  /**
   * These collaborators are injected once and shared by every request; only templateCleaner is
   * created by the servlet itself.
   */
  private final BootstrapManager bootstrapManager;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final AttachmentManager attachmentManager;

  private final XhtmlContentHandler xhtmlContentNoMetrics;

  private final SpaceAdminCenter spaceAdminCenter;

  private final ProjectdocDocumentService documentService;

  /**
   * The user whose view permissions and context values apply to every request handled here.
   */
  private final ProjectdocUser user;

  private final I18nService i18nService;

  private final TemplateCleaner templateCleaner = new TemplateCleaner();

  private final FeaturesService featuresService;

  // ****************************** Constructors ******************************

  public ResolverServlet(final BootstrapManager bootstrapManager,
      final SpaceManager spaceManager, final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocUser user, final I18nService i18nService,
      final FeaturesService featuresService) {
    this.bootstrapManager = bootstrapManager;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.user = user;
    this.i18nService = i18nService;
    this.featuresService = featuresService;
  }

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */
  @SuppressFBWarnings(value = {"SECCRLFLOG", "SECXSS2",
      "XSS"}, justification = "The service is designed to replace placeholders in any content. Therefor the returned string may be the one provided with " //
          + "the request parameter. The logging input is sanitized.")
  @Override
  protected void doGet(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException, IOException {
    // Every call logs a warning, and the template is sanitized first because it comes straight
    // from the request.
    final String template = request.getParameter("template");
    if (LOG.isWarnEnabled()) {
      LOG.warn("Using deprecated API --> Replacing for template '{}'.",
          LoggingUtils.sanitize(template));
    }

    // Plain text together with nosniff stops browsers from treating the echoed template as markup.
    response.setContentType("text/plain");
    response.setHeader("X-Content-Type-Options", "nosniff");

    try {
      // Only text containing a "${" marker gets the full replacement setup; any other text, blank
      // included, goes to the else branch.
      if (StringUtils.isNotBlank(template) && -1 != template.indexOf("${")) {
        final PropertiesDocumentCreator creator =
            new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
                i18nService, pageManager, attachmentManager,
                xhtmlContentNoMetrics, documentService);

        // An empty set, so no property names are given the lower-case treatment in this request.
        final Collection<String> lowerCaseProperties = Collections.emptySet();

        // The macro context gets an empty parameter map; the template itself goes in as its body.
        final Map<String, String> parameters = new HashMap<String, String>();

        final ConversionContext conversionContext =
            createConversionContext(request);
        // A null context means the user may not view the chosen page or space, so the request
        // stops with 403 before anything is resolved.
        if (conversionContext == null) {
          response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
          return;
        }

        final ProjectdocMacroContext macroContext =
            createMacroContext(parameters, template, conversionContext);
        // The properties document for the resolved context is obtained through the same creator
        // that the path context and the replacer share.
        final PropertiesDocument propertiesDocument =
            creator.fetchOrFake(conversionContext);
        // A new provider is created for each request, so the date and time values reflect the
        // moment of this call.
        final ContextInformationProvider contextInfo =
            new ContextInformationProvider(user);
        final I18NBean i18n = new I18nServiceBean(i18nService);

        final StatefulDocumentPropertyFetcher propertyFetcher =
            new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
                pageManager, xhtmlContentNoMetrics, i18n);
        final SelectedPropertyPath.PathContext pathContext =
            new SelectedPropertyPath.PathContext(documentService,
                propertyFetcher, creator, spaceAdminCenter, spaceManager,
                pageManager);
        // The adapter resolves names from the properties document first and from the context
        // values second.
        final TemplatePlaceholderReplacer replacer =
            new TemplatePlaceholderReplacer(bootstrapManager, i18n,
                conversionContext, creator,
                new TemplatePropertiesContextAdapter(pathContext,
                    conversionContext, propertiesDocument, contextInfo),
                lowerCaseProperties, macroContext);

        final String content = resolveRecursively(template, replacer);
        // Cleaning runs once, after all replacement rounds, so a marker produced in one round can
        // still be resolved in the next.
        final String cleanedContent = templateCleaner.clean(content);
        response.getWriter().print(cleanedContent);
      } else {
        response.getWriter().print(template);
      }
      response.setStatus(HttpURLConnection.HTTP_OK);
    } catch (final IllegalArgumentException e) {
      // Unknown space keys from createConversionContext end up here; the exception message becomes
      // the response body, with status 400.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Problem with arguments.", e);
      }
      response.getWriter().print(e.getMessage());
      response.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
    }
  }

  /**
   * Replaces placeholders repeatedly until the content no longer changes or
   * contains no more placeholder markers.
   */
  private String resolveRecursively(final String template,
      final TemplatePlaceholderReplacer replacer) {
    String content = replacer.executeToString(template);
    String lastContent = null;
    // Example: "${a}" may become "${b}" in the first round and "x" in the second; the loop ends
    // because "x" has no "$". It also stops when a round changes nothing, so a placeholder that
    // resolves to itself cannot loop forever.
    while (!content.equals(lastContent) && content.contains("$")) {
      lastContent = content;
      content = replacer.executeToString(content);
    }
    return content;
  }

  private ConversionContext createConversionContext(
      final HttpServletRequest request)
      throws IllegalArgumentException {
    final String spaceKey = request.getParameter("spaceKey");
    final String pageId = request.getParameter("pageId");

    // With both parameters set, pageId is looked up as a page title within that space; if no page
    // is found, the space branch below still runs.
    if (StringUtils.isNotBlank(spaceKey) && StringUtils.isNotBlank(pageId)) {
      final Page page = pageManager.getPage(spaceKey, pageId);
      if (page != null) {
        if (!user.hasPermissionsToView(page)) {
          return null;
        }

        return CopyConversionContextHelper.createFrom(page);
      }
    }

    // An unknown space key counts as an argument error (400), while a denied view returns null
    // (403).
    if (StringUtils.isNotBlank(spaceKey)) {
      final Space space = spaceManager.getSpace(spaceKey);
      if (space == null) {
        throw new IllegalArgumentException(
            "Unknown space for key: " + spaceKey);
      }
      if (!user.hasPermissionsToView(space)) {
        return null;
      }

      // A space without a home page falls through to the context without a page at the end.
      final Page homePage = space.getHomePage();
      if (homePage != null) {
        if (!user.hasPermissionsToView(homePage)) {
          return null;
        }

        return CopyConversionContextHelper.createFrom(homePage);
      }
    } else if (StringUtils.isNotBlank(pageId)) {
      try {
        // A numeric pageId is treated as a content id.
        final long id = Long.parseLong(pageId);
        final Page page = pageManager.getPage(id);
        if (page != null) {
          if (!user.hasPermissionsToView(page)) {
            return null;
          }

          return CopyConversionContextHelper.createFrom(page);
        }
      } catch (final NumberFormatException e) {
        // not an id
        final int index = pageId.indexOf(':');
        // A non-numeric pageId may have the form "SPACE:Title". At least two characters must
        // follow the colon, e.g. "DOC:Home" (colon at 3, length 8) passes and "DOC:a" does not.
        // The split must also give exactly two parts, so "A:B:C" is skipped.
        if (index != -1 && index < pageId.length() - 2) {
          final String[] split = pageId.split(":");
          if (split.length == 2) {
            final Page page = pageManager.getPage(split[0], split[1]);
            if (page != null) {
              if (!user.hasPermissionsToView(page)) {
                return null;
              }

              return CopyConversionContextHelper.createFrom(page);
            }
          }
        }
      }
    }

    // Reached when no page or space matched, including when both parameters are blank; the context
    // then has no page.
    return CopyConversionContextHelper.createFrom();
  }

  private ProjectdocMacroContext createMacroContext(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext) {
    // Gets the space admin console for this context from spaceAdminCenter; the builder receives
    // both the console and the center.
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);

    final ProjectdocMacroContext.Builder builder =
        new ProjectdocMacroContext.Builder();
    builder.with(documentService).with(featuresService)
        .withParameters(parameters).withBody(body).with(conversionContext)
        .with(spaceAdminCenter, console);
    final ProjectdocMacroContext macroContext = builder.build();

    return macroContext;
  }
}
