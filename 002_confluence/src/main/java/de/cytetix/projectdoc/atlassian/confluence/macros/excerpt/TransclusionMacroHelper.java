/*
 * Renders the body of transclusion macros by picking sections out of a transcluded page through id
 * and tag markers, optionally wrapping them in a transclusion box and adding a properties table or
 * an intro. The main createContent first asks the suppression arbiter whether to suppress; if so,
 * it returns only a link-style substitution or a properties table for that one document. Otherwise
 * it derives a conversion context for the transcluded page, turning a transclusion path recursion
 * into an error page. It then fetches the matching section macro definitions and writes the box
 * start, then the table and sections through the content handler, then the box end, all into one
 * buffer. A second, string-returning createContent does the same for an already loaded document
 * selected by ids only, with each call building its own renderers from the injected final fields.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.document.CreatorService;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.display.TableAndListRenderer;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayTableContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PermissionCheckHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.TranscludingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.CheckUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.IntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.JSoupIntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacerCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.sections.TransclusionContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinition;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionSuppressionArbiter;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.SingleTransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.util.CrudeStopWatchLogger;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Holds the platform and projectdoc services that the per-call renderers need; it keeps no mutable
 * state of its own.
 */
public class TransclusionMacroHelper
{

  /**
   * Macro parameter with the id markers that select sections; parsed by
   * TransclusionMarkers.fromString, with an empty string when the parameter is absent.
   */
  public static final String PARAM_IDS = "ids";

  /**
   * Macro parameter with the tag markers; only the main createContent reads it, while the
   * document-based variant always uses TransclusionMarkers.EMPTY for tags.
   */
  public static final String PARAM_TAGS = "tags";

  /**
   * Boolean macro parameter, read with default "true": when no section matches, a help and error
   * page is rendered unless it is set to false, in which case empty output is returned.
   */
  public static final String PARAM_RENDER_ERROR =
      "render-error-on-no-content";

  /**
   * Base CSS class of the selected-properties table; it is always emitted, with any configured
   * table classes appended after a space.
   */
  public static final String CSS_PROJECTDOC_SELECTED_DOCUMENT_PROPERTIES =
      "projectdoc-selected-document-properties";

  /**
   * Parameter name handed to calcCssClass to look up extra CSS classes for the selected-properties
   * table.
   */
  public static final String PARAM_TABLE_CSS = "css-classes-table";

  /**
   * Decides whether transclusions are suppressed and whether a properties table is wanted instead;
   * also supplies the macro context and the fragment caching context.
   */
  private final TransclusionSuppressionArbiter suppressionArbiter;

  private final BootstrapManager bootstrapManager;

  private final XhtmlContentHandler xhtmlContent;

  private final PermissionManager permissionManager;

  private final GroupManager groupManager;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final AttachmentManager attachmentManager;

  private final ProjectdocUser user;

  private final I18nService i18nService;

  private final SpaceAdminCenter spaceAdminCenter;

  private final I18NBean i18n;

  private final ProjectdocDocumentService storeService;

  private final FeaturesService featuresService;

  private final CreatorService creatorService;

  /**
   * Passed on to every section content handler and to the table renderer.
   */
  private final boolean enableHeadingNumbers;

  /**
   * Passed to every TransclusionBox created here.
   */
  private final boolean isAllowedRefesh;

  /**
   * Built once in the constructor and shared by every TransclusionContentHandler this helper
   * creates.
   */
  private final TemplatePlaceholderReplacerCreator replacerCreator;

  public TransclusionMacroHelper(
      final TransclusionSuppressionArbiter suppressionArbiter,
      final BootstrapManager bootstrapManager,
      final XhtmlContentHandler xhtmlContent,
      final PermissionManager permissionManager, final GroupManager groupManager,
      final SpaceManager spaceManager, final PageManager pageManager,
      final AttachmentManager attachmentManager, final ProjectdocUser user,
      final I18nService i18nService,
      final SpaceAdminCenter spaceAdminCenter, final I18NBean i18n,
      final ProjectdocDocumentService storeService,
      final FeaturesService featuresService,
      final CreatorService creatorService,
      final boolean enableHeadingNumbers, final boolean isAllowedRefesh)
  {
    this.suppressionArbiter = suppressionArbiter;
    this.bootstrapManager = bootstrapManager;
    this.xhtmlContent = xhtmlContent;
    this.permissionManager = permissionManager;
    this.groupManager = groupManager;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.user = user;
    this.i18nService = i18nService;
    this.spaceAdminCenter = spaceAdminCenter;
    this.i18n = i18n;
    this.storeService = storeService;
    this.featuresService = featuresService;
    this.creatorService = creatorService;
    this.enableHeadingNumbers = enableHeadingNumbers;
    this.isAllowedRefesh = isAllowedRefesh;

    // Derived from the constructor arguments rather than injected, so the replacer creator always
    // matches the store service and space admin center given here.
    this.replacerCreator =
        storeService.createTemplatePlaceholderReplacerCreator(
            spaceAdminCenter);
  }

  /**
   * Overload for callers without a transcluding document; passes null so the main method obtains
   * that document from the transcluded page context.
   */
  public Content createContent(final Map<String, String> parameters,
      final Query query, final ConversionContext conversionContext,
      final CrudeStopWatchLogger stopLogger, final String documentTitle,
      final Page transcludedPage, final TemplatePlaceholderReplacer replacer,
      final String placeholderOriginalBody,
      final TranscludingContext trancludingContext)
  {
    return createContent(parameters, query, conversionContext, stopLogger,
        documentTitle, null, transcludedPage, replacer, placeholderOriginalBody,
        trancludingContext);
  }

  /**
   * Overload without a transcluding context; passes null so the main method creates one from the
   * macro context for the page being rendered.
   */
  public Content createContent(final Map<String, String> parameters,
      final Query query, final ConversionContext conversionContext,
      final CrudeStopWatchLogger stopLogger, final String documentTitle,
      final PropertiesDocument transcludingDocument,
      final Page transcludedPage, final TemplatePlaceholderReplacer replacer,
      final String placeholderOriginalBody)
  {
    return createContent(parameters, query, conversionContext, stopLogger,
        documentTitle, transcludingDocument, transcludedPage, replacer,
        placeholderOriginalBody, null);
  }

  /**
   * Renders the body of the macro specified.
   *
   * @param parameters the parameters of the macro.
   * @param query the properties query to retrieve selected properties to
   *        display.
   * @param conversionContext the conversion context of the macro invocation.
   * @param stopLogger a logger to time the operation.
   * @param documentTitle the title of the document containing the invocation.
   * @param originalTranscludingDocument the document of the transcluding
   *        document.
   * @param transcludedPage the page where to get the content.
   * @param replacer the page specific placeholder replacer.
   * @param placeholderOriginalBody the original body text that contained the
   *        placeholder.
   * @param originalTrancludingContext the context of the transcluding document.
   * @return the content to be inserted as the macro body.
   */
  public Content createContent(final Map<String, String> parameters,
      final Query query, final ConversionContext conversionContext,
      final CrudeStopWatchLogger stopLogger, final String documentTitle,
      final PropertiesDocument originalTranscludingDocument,
      final Page transcludedPage, final TemplatePlaceholderReplacer replacer,
      final String placeholderOriginalBody,
      final TranscludingContext originalTrancludingContext)
  {
    // Both marker sets are parsed from an empty string when their parameter is missing, and both
    // go into the section lookup below.
    final TransclusionMarkers idMarkers = TransclusionMarkers
        .fromString(MacroUtils.getParameter(parameters, PARAM_IDS, ""));
    final TransclusionMarkers tagMarkers = TransclusionMarkers
        .fromString(MacroUtils.getParameter(parameters, PARAM_TAGS, ""));
    // Impersonation takes effect only when the current conversion context entity is a Page; with
    // any other entity, impersonate-document=true falls back to normal transclusion.
    final boolean impersonateDocument =
        MacroUtils.getParameterAsBoolean(parameters, "impersonate-document",
            false);
    final ContentEntityObject contextEntity = conversionContext.getEntity();
    final boolean impersonationIsActive =
        impersonateDocument && contextEntity instanceof Page;

    // The page the transcluded content is rendered for: the current page when impersonating,
    // otherwise the transcluded page itself.
    final Page impersonator = impersonationIsActive
        ? (Page) contextEntity : transcludedPage;

    final ProjectdocMacroContext macroContext =
        suppressionArbiter.getMacroContext();

    final TranscludingContext trancludingContext;
    // A caller-supplied transcluding context is kept only without impersonation; when
    // impersonating, a fresh one is created for the current page even if the caller passed one.
    if (!impersonationIsActive && originalTrancludingContext != null)
    {
      trancludingContext = originalTrancludingContext;
    }
    else
    {
      trancludingContext = macroContext
          .createTranscludingContext(impersonator);
    }

    // Suppression is checked before the console, heading info and transcluded context are set up,
    // so a suppressed render skips all of that here.
    final boolean suppressTransclusions =
        suppressionArbiter.isSuppressionActivated();
    if (suppressTransclusions)
    {
      return suppressTransclusions(parameters, query, conversionContext,
          stopLogger, transcludedPage, idMarkers, tagMarkers, macroContext,
          trancludingContext);
    }

    if (stopLogger.isDebugEnabled())
    {
      stopLogger.logDebug("Start transclusion rendering ...");
    }

    // The console and the heading info are set on the current context before the transcluded
    // context is derived from it.
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);
    Headings.copyHeadingInfo(suppressionArbiter.getMacroContext(),
        conversionContext);

    // With impersonation the transcluded context is derived from the parent of the current
    // context, otherwise from the current context itself.
    final CopyConversionContextHelper copyContextHelper =
        impersonationIsActive ? CopyConversionContextHelper
            .createFromParentContext(conversionContext)
            : CopyConversionContextHelper.createFromContext(conversionContext);
    final ConversionContext transcludedPageContext;
    try
    {
      // Can throw TransclusionPathRecursionException, whose offending document id is used for the
      // error page in the catch below.
      transcludedPageContext =
          copyContextHelper.createForTransclusion(impersonator);

      // The new context gets the heading info from the macro context as well, so both contexts
      // carry the same heading state.
      Headings.copyHeadingInfo(suppressionArbiter.getMacroContext(),
          transcludedPageContext);

      // When impersonating, the derived context belongs to the current page, so the transcluded
      // page body is parsed separately and attached under JSoupIntraPageNavigator.KEY.
      if (impersonationIsActive)
      {
        final IntraPageNavigator navigator = JSoupIntraPageNavigator
            .fromString(transcludedPage.getBodyAsString());
        transcludedPageContext.setProperty(JSoupIntraPageNavigator.KEY,
            navigator);
      }
    }
    catch (final TransclusionPathRecursionException e)
    {
      // The recursion error page becomes the whole result; nothing else is rendered for this
      // macro.
      final String message =
          TransclusionPathTracker.renderRecursiveTransclusionErrorPage(
              bootstrapManager, pageManager, i18n, conversionContext,
              e.getOffendingDocumentId());
      return new Content(message, trancludingContext);
    }

    // Read from the macro parameters and carried in the transclusion context together with the
    // markers, replacer and placeholder body.
    final boolean allowTransitiveTransclusion =
        AbstractTransclusionMacro.allowTransitiveTransclusion(parameters);
    final TransclusionContext transclusionContext =
        new SingleTransclusionContext(
            transcludedPageContext, idMarkers, tagMarkers, replacer,
            placeholderOriginalBody, allowTransitiveTransclusion);

    final PermissionCheckHelper permissionChecker =
        new PermissionCheckHelper(macroContext, permissionManager, groupManager,
            spaceAdminCenter);
    final TransclusionContentHandler transclusionContentHandler =
        new TransclusionContentHandler(bootstrapManager, spaceAdminCenter,
            spaceManager, pageManager, attachmentManager, user, storeService,
            creatorService, console, enableHeadingNumbers, xhtmlContent,
            permissionChecker, i18n, replacerCreator);
    // The section macro definitions of the transcluded page matching the markers; their count is
    // logged and decides whether anything is rendered.
    final TranscludedMacroDefinitions sectionMacros =
        transclusionContentHandler.getMacroDefinitions(transclusionContext,
            transcludedPage);
    if (stopLogger.isDebugEnabled())
    {
      stopLogger.logDebug(
          "  -> " + sectionMacros.size() + " Section macros fetched.");
    }

    // Rendering stops only when no section matched and the query selects no properties; a
    // selecting query still renders its property table without sections.
    if (sectionMacros.isEmpty() && !query.isSelecting())
    {
      if (stopLogger.isDebugEnabled())
      {
        stopLogger.logDebug("Quit since no macros found.");
      }
      // Default "true": for example ids="intro" with no matching section renders the help page
      // naming the document title, ids and tags, while render-error-on-no-content=false yields
      // empty content.
      final boolean renderError = MacroUtils.getParameterAsBoolean(parameters,
          PARAM_RENDER_ERROR, "true");
      if (renderError)
      {
        return new Content(
            renderHelpAndErrorPage(i18n, documentTitle, idMarkers.toString(),
                tagMarkers.toString()),
            trancludingContext);
      }
      else
      {
        return new Content("", trancludingContext);
      }
    }

    if (stopLogger.isDebugEnabled())
    {
      stopLogger.logDebug("  -> Rendering transclusion box ...");
    }

    // The single output buffer: the Content below wraps it, so box start, table and sections, and
    // box end all land here in that order.
    final StringBuilder buffer = new StringBuilder(8192);

    final FragmentRenderer fragmentRenderer =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager, xhtmlContent,
            storeService);

    // The box uses the arbiter's fragment caching context and honours the refresh flag.
    final TransclusionBox transclusionBox =
        new TransclusionBox(macroContext.getConsole(),
            suppressionArbiter.getFragmentCachingContext(), fragmentRenderer,
            user, permissionManager, bootstrapManager, i18n, isAllowedRefesh);
    // The authenticated user decides, together with parameters, page and macro context, whether a
    // box is requested.
    final ConfluenceUser confluenceUser = MacroUtils.getAuthenticatedUser();
    final Content content = new Content(buffer, trancludingContext);

    final PropertiesDocumentCreator creator =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager, xhtmlContent,
            storeService);

    // A supplied transcluding document wins; otherwise fetchOrFake builds one from the transcluded
    // page context.
    final PropertiesDocument transcludingDocument =
        originalTranscludingDocument != null ? originalTranscludingDocument
            : creator.fetchOrFake(transcludedPageContext);

    // With impersonation the transcluded page's projectdoc document is loaded and set on both the
    // macro context and the transcluded page context; if the store returns null, both contexts
    // stay unchanged.
    if (impersonationIsActive)
    {
      final Impersonator impersonatorHelper = new Impersonator();

      final ConfluenceDocument transcludedConfluenceDocument =
          new PageConfluenceDocument(transcludedPage);
      final PropertiesLoadContext loadContext = PropertiesLoadContext
          .createWithContext(transcludedConfluenceDocument.createContext());

      final ProjectdocDocument transcludedProjectdocDocument =
          storeService.getDocumentFor(spaceAdminCenter,
              transcludedConfluenceDocument, loadContext);
      if (transcludedProjectdocDocument != null)
      {
        final PropertiesDocument transcludedPropertiesDocument =
            new PropertiesDocument(transcludedConfluenceDocument,
                transcludedProjectdocDocument);

        // Changing for impersonation version
        impersonatorHelper.setToContext(macroContext, transcludedPage,
            transcludedPropertiesDocument);
        impersonatorHelper.setToContext(transcludedPageContext, transcludedPage,
            transcludedPropertiesDocument);
      }
    }

    // The end is rendered only if a box was requested and renderBoxStart reports it actually
    // started one, so start and end markup are written as a pair.
    boolean renderBoxEnd = transclusionBox.isRenderingBoxRequested(parameters,
        transcludedPage, confluenceUser, macroContext);
    if (renderBoxEnd)
    {
      renderBoxEnd = transclusionBox.renderBoxStart(content, transclusionContext,
          transcludingDocument);
    }
    if (stopLogger.isDebugEnabled())
    {
      stopLogger
          .logDebug("  -> Transclusion box render (if not suppressed).");
    }

    // Shares the html element id creator property with the transcluded page context before the
    // sections are rendered into it.
    copyContextHelper.copyProperty(transcludedPageContext,
        "de.cytetix.projectdoc.htmlElementIdCreator");

    final TableAndListRenderer renderer = new TableAndListRenderer(spaceManager,
        pageManager, attachmentManager, xhtmlContent, permissionManager,
        bootstrapManager, spaceAdminCenter, storeService, featuresService,
        creatorService, groupManager, user, i18nService, creator);

    final String table;
    // A selecting query renders the selected properties vertically with the computed CSS classes;
    // otherwise only an intro is rendered, and either string is handed to renderSections as the
    // table.
    if (query.isSelecting())
    {
      final String cssTable =
          macroContext.calcCssClass(PARAM_TABLE_CSS,
              "projectdoc.css.table.selected-properties", null);
      // Example: a configured value "wide" gives "projectdoc-selected-document-properties wide"; a
      // blank or null value leaves only the base class.
      final String calculatedCss =
          StringUtils.isNotBlank(
              cssTable) ? CSS_PROJECTDOC_SELECTED_DOCUMENT_PROPERTIES + " "
                  + cssTable : CSS_PROJECTDOC_SELECTED_DOCUMENT_PROPERTIES;
      table = renderer.createVerticalContent(parameters, conversionContext, i18n,
          query, transcludingDocument, macroContext, permissionChecker,
          transclusionContentHandler, transclusionBox, enableHeadingNumbers,
          calculatedCss);
    }
    else
    {
      table = renderer.createIntro(parameters, conversionContext, i18n,
          macroContext, transcludingDocument);
    }

    // Writes the table and the matched sections through content, and thus into buffer, after any
    // box start.
    transclusionContentHandler.renderSections(macroContext, stopLogger,
        transcludedPageContext, transclusionContext, transcludingDocument,
        sectionMacros, content, idMarkers, table);

    // Closes the box only when its start was actually written above.
    if (renderBoxEnd)
    {
      transclusionBox.renderBoxEnd(buffer);
    }

    if (stopLogger.isDebugEnabled())
    {
      stopLogger.logDebug(
          "Returning transclusion content with length: " + buffer.length());
    }

    return content;
  }

  /**
   * Renders the replacement output for suppressed transclusions: a properties table of the
   * transcluded page when the arbiter requests it, otherwise a link-only substitution, wrapped
   * with the given transcluding context.
   */
  private Content suppressTransclusions(final Map<String, String> parameters,
      final Query query, final ConversionContext conversionContext,
      final CrudeStopWatchLogger stopLogger, final Page transcludedPage,
      final TransclusionMarkers idMarkers, final TransclusionMarkers tagMarkers,
      final ProjectdocMacroContext macroContext,
      final TranscludingContext trancludingContext)
  {
    if (stopLogger.isDebugEnabled())
    {
      stopLogger.logDebug("Suppressing transclusions ...");
    }

    final String content;
    if (suppressionArbiter.isPropertiesTableRequested())
    {
      content = renderPropertiesTable(parameters, query, conversionContext,
          macroContext, transcludedPage);
    }
    else
    {
      final SubstitutionRenderer renderer =
          new SubstitutionRendererWithLinkOnly(bootstrapManager, i18n);
      content = renderer.render(conversionContext, macroContext, idMarkers,
          tagMarkers, transcludedPage);
    }
    if (stopLogger.isDebugEnabled())
    {
      stopLogger.logDebug("Suppressed transclusions rendered.");
    }
    return new Content(content, trancludingContext);
  }

  /**
   * Renders a properties table for just the transcluded page, framed by the fake substitution
   * renderer's box start and end; parameters and query configure the table through the
   * ConfigController.
   */
  private String renderPropertiesTable(final Map<String, String> parameters,
      final Query query, final ConversionContext conversionContext,
      final ProjectdocMacroContext macroContext, final Page transcludedPage)
  {
    final StringBuilder buffer = new StringBuilder(8192);
    final SubstitutionRendererFake substitutionRenderer =
        new SubstitutionRendererFake(bootstrapManager, i18n);

    // The box start is written before the table so the table sits inside the frame.
    substitutionRenderer.renderBoxStart(macroContext, buffer);

    final Headings headings = new Headings(macroContext);
    final DisplayTableContentHelper.ConfigController controller =
        new DisplayTableContentHelper.ConfigController(parameters,
            macroContext, storeService, user, headings, query);
    final DisplayTableContentHelper contentHelper =
        new DisplayTableContentHelper(spaceAdminCenter, spaceManager, pageManager,
            xhtmlContent, permissionManager, bootstrapManager, i18n, controller);

    final CopyConversionContextHelper copyContextHelper =
        CopyConversionContextHelper.createFromContext(conversionContext);
    final ConversionContext transcludedPageContext;
    try
    {
      // On recursion the buffer, which already holds the box start, is dropped and only the error
      // page is returned.
      transcludedPageContext =
          copyContextHelper.createForTransclusion(transcludedPage);
    }
    catch (final TransclusionPathRecursionException e)
    {
      return TransclusionPathTracker.renderRecursiveTransclusionErrorPage(
          bootstrapManager, pageManager, i18n, conversionContext,
          e.getOffendingDocumentId());
    }

    final PropertiesDocumentService creator =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager, xhtmlContent,
            storeService);

    // Uses fetchDocument rather than fetchOrFake; the document is wrapped in a one-element list
    // because the table helper renders lists of documents.
    final PropertiesDocument transcludedDocument =
        creator.fetchDocument(transcludedPageContext);

    final List<PropertiesDocument> documents =
        Collections.singletonList(transcludedDocument);
    contentHelper.createContent(conversionContext, query, documents, buffer);

    substitutionRenderer.renderBoxEnd(buffer);

    final String content = buffer.toString();
    return content;
  }

  /**
   * Builds the help and error page for missing content: title, summary, contents and reference
   * text come from i18n keys, with the summary filled by page title, ids and tags in that order,
   * and the same values are logged at debug level on the transclusion health-check log.
   */
  public static String renderHelpAndErrorPage(final I18NBean i18n,
      final String pageTitle, final String ids, final String tags)
  {
    final String title = i18n
        .getText("projectdoc.macros.transclusion.error.body.title");
    final String summary = i18n.getText(
        "projectdoc.macros.transclusion.error.body.summary",
        new Object[] { pageTitle, ids, tags });
    final String contents = i18n
        .getText("projectdoc.macros.transclusion.error.body.contents");
    final String ref = i18n
        .getText("projectdoc.macros.transclusion.error.body.ref");

    final Logger log =
        ProjectdocLoggingComponents.getHealthCheckLog("transclusion");
    if (log.isDebugEnabled())
    {
      log.debug(
          "MISSING CONTENT FOR TRANSCLUSION: Content for transclusion not found "
              + "on page '{}' with ids='{}' and tags='{}'.",
          new Object[] { pageTitle, ids, tags });
    }

    return MessageRenderer.renderHelpAndErrorPage(title, summary, contents,
        ref);
  }

  /**
   * Returns the set stored under the TranscludedDocumentTitles context property, or null when the
   * property is absent or not a Set; the cast is unchecked, so the element type is not verified.
   */
  public static Set<String> safeCast(final ConversionContext context)
  {
    final Object instance = context.getProperty("TranscludedDocumentTitles");
    if (instance instanceof Set)
    {
      return (Set<String>) instance;
    } else
    {
      return null;
    }
  }

  /**
   * Renders sections of an already loaded document selected by ids only and returns markup rather
   * than Content; unlike the main method there is no query table, no impersonation and no tags,
   * and empty section output yields an empty string even when a box was requested.
   */
  public String createContent(final Map<String, String> parameters,
      final ConversionContext conversionContext, final String documentTitle,
      final PropertiesDocument transcludedDocument,
      final TemplatePlaceholderReplacer replacer,
      final String placeholderOriginalBody, final String transcludedDocumentTitle,
      final TransclusionMarkers idMarkers)
  {
    final ProjectdocMacroContext macroContext =
        suppressionArbiter.getMacroContext();

    final boolean suppressTransclusions =
        suppressionArbiter.isSuppressionActivated();

    // Suppression renders a link-only substitution for the document's page with empty tag markers.
    if (suppressTransclusions)
    {
      final SubstitutionRenderer renderer =
          new SubstitutionRendererWithLinkOnly(bootstrapManager, i18n);
      final String content =
          renderer.render(conversionContext, macroContext, idMarkers,
              TransclusionMarkers.EMPTY, transcludedDocument.getPage());
      return content;
    }

    final Page transcludedPage = transcludedDocument.getPage();
    // A document without a page renders nothing.
    if (transcludedPage == null)
    {
      return "";
    }

    final CopyConversionContextHelper copyContextHelper =
        CopyConversionContextHelper.createFromContext(conversionContext);
    final ConversionContext transcludedPageContext;
    try
    {
      transcludedPageContext =
          copyContextHelper.createForTransclusion(transcludedPage);
    }
    catch (final TransclusionPathRecursionException e)
    {
      return TransclusionPathTracker.renderRecursiveTransclusionErrorPage(
              bootstrapManager, pageManager, i18n, conversionContext,
          e.getOffendingDocumentId());
    }

    final boolean allowTransitiveTransclusion =
        AbstractTransclusionMacro.allowTransitiveTransclusion(parameters);
    final TransclusionContext transclusionContext =
        new SingleTransclusionContext(transcludedPageContext, idMarkers,
            TransclusionMarkers.EMPTY, replacer, placeholderOriginalBody,
            allowTransitiveTransclusion);

    final PermissionCheckHelper permissionChecker =
        new PermissionCheckHelper(macroContext, permissionManager, groupManager,
            spaceAdminCenter);
    // Here the console is ensured for the transcluded page context, not for the caller's context.
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(transcludedPageContext);
    final TransclusionContentHandler transclusionContentHandler =
        new TransclusionContentHandler(bootstrapManager, spaceAdminCenter,
            spaceManager, pageManager, attachmentManager, user, storeService,
            creatorService, console, enableHeadingNumbers, xhtmlContent,
            permissionChecker, i18n, replacerCreator);
    final TranscludedMacroDefinitions sectionMacros =
        transclusionContentHandler.getMacroDefinitions(transclusionContext,
            transcludedPage);

    // With no query to fall back on, an empty set of definitions always ends rendering here.
    if (sectionMacros.isEmpty())
    {
      final boolean renderError = MacroUtils.getParameterAsBoolean(parameters,
          TransclusionMacroHelper.PARAM_RENDER_ERROR, "true");
      if (renderError)
      {
        return renderHelpAndErrorPage(i18n, documentTitle, idMarkers.toString(),
            TransclusionMarkers.EMPTY.toString());
      }
      else
      {
        return "";
      }
    }

    // Only the exact string "false" counts; each matched definition then gets both
    // show-title=false and the suppressTitleOverrule flag.
    final boolean showTitleIsSetToFalse = "false".equals(parameters.get("show-title"));
    if (showTitleIsSetToFalse)
    {
      for (final TranscludedMacroDefinition definition : sectionMacros)
      {
        definition.setParameter("show-title", "false");

        definition.setParameter("de.cytetix.projectdoc.suppressTitleOverrule",
            "true");
      }
    }

    final StringBuilder buffer = new StringBuilder(8192);

    final FragmentRenderer fragmentRenderer =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager, xhtmlContent,
            storeService);

    final TransclusionBox transclusionBox =
        new TransclusionBox(
            macroContext.getConsole(),
            suppressionArbiter.getFragmentCachingContext(), fragmentRenderer,
            user, permissionManager,
            bootstrapManager,
            i18n, isAllowedRefesh);
    final ConfluenceUser confluenceUser = MacroUtils.getAuthenticatedUser();
    boolean renderBoxEnd = transclusionBox.isRenderingBoxRequested(parameters,
        transcludedPage, confluenceUser, macroContext);

    final PropertiesDocumentService creator =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager, xhtmlContent,
            storeService);

    // Here the transcluding document is obtained from the caller's context, not from the
    // transcluded page context.
    final PropertiesDocument transcludingDocument = creator.fetchOrFake(conversionContext);

    // When the caller's context carries a titles set, this transclusion is recorded through
    // ArtificialTransclusionHelper with a fresh one-element set holding the transcluded title; the
    // context set itself is only checked for presence.
    final Set<String> transcludedDocumentTitles = safeCast(conversionContext);

    if (null != transcludedDocumentTitles) {
      final Set<String> set = new HashSet<String>();
      set.add(transcludedDocumentTitle);
      final ArtificialTransclusionHelper helper = new ArtificialTransclusionHelper(set);
      // The id check runs before provideTransclusion, tying the transcluding document to the
      // caller's context.
      CheckUtils.checkContextAndDocumentHaveSameId(conversionContext, transcludingDocument);
      helper.provideTransclusion(transcludingDocument, transcludedDocument);
    }

    final TranscludingContext contentContext = macroContext
        .createTranscludingContext(transcludedPage);
    // The box start goes into buffer, kept apart from the section output below.
    if (renderBoxEnd)
    {
      final Content content = new Content(buffer, contentContext);
      renderBoxEnd = transclusionBox.renderBoxStart(content, transclusionContext,
          transcludedDocument);
    }

    copyContextHelper.copyProperty(transcludedPageContext,
        "de.cytetix.projectdoc.htmlElementIdCreator");

    // This variant receives no stop logger, so a new one is created and passed only to
    // renderSections.
    final CrudeStopWatchLogger stopLogger =
        new CrudeStopWatchLogger("transclusion", documentTitle,
            "Start with " + documentTitle + " ...");

    // Sections render into their own buffer so an empty result can be detected before anything is
    // combined.
    final StringBuilder contentBuffer = new StringBuilder(4096);
    final Content content = new Content(contentBuffer, contentContext);

    transclusionContentHandler.renderSections(macroContext, stopLogger, transcludedPageContext,
        transclusionContext, transcludedDocument, sectionMacros, content, idMarkers, null);

    // Empty section output returns "" and drops the box start already in buffer, so no empty box
    // is emitted.
    if (content.isEmpty())
    {
      return "";
    }

    // Section output follows the box start, and the box end follows only if the start was written.
    buffer.append(contentBuffer);

    if (renderBoxEnd)
    {
      transclusionBox.renderBoxEnd(buffer);
    }

    return buffer.toString();
  }
}
