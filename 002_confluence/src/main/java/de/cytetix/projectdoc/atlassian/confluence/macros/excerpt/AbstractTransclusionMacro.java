/*
 * Renders a block macro that copies (transcludes) content from other Confluence pages into the
 * page being rendered. licensedExecute drives one render: it returns nothing while indexing, lets
 * subclasses adjust parameters, rejects calls with no document, ids or tags, resolves the target
 * pages and drops those the user cannot view. It then builds a dynamic body from context and
 * remote-controlled properties and renders each page through fetchContentForPage, which may serve
 * or store results in the page fragment cache. The pieces are joined, optionally wrapped in a CSS
 * div and passed to the subclass's encodeContent. Protected hooks (overrideParameters, adjustBody,
 * prepare/finishTranscludedPagesProcessing, finish, fetchTranscludedPages) let subclasses change
 * single steps, and the remote controller and element counter are always torn down in finally
 * blocks.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.ScrollOfficeSupport;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.ProjectdocDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.TranscludingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.CheckUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.FragmentCachingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragment;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragmentId;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.TranscludingContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.TransclusionHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.ContentElementCounter;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.UniqueHtmlIdsHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.BrRemover;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroDesc;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.DefaultFunctionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionParserService;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.ParseConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplateParseException;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.DefaultMacroParameterContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.MacroParameterContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.PageFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.SelectOnlyQueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.sections.LevelBaseCalculator;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionSuppressionArbiter;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionSuppressionArbiterFactory;
import de.cytetix.projectdoc.atlassian.confluence.util.CrudeStopWatchLogger;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields used here but not declared in this class, such as pageManager, spaceManager,
 * storeService, spaceAdminCenter and creatorService, are inherited from LicenseMacro or its
 * superclasses.
 */
public abstract class AbstractTransclusionMacro extends LicenseMacro
{
  private static final Logger LOG =
          LoggerFactory.getLogger(AbstractTransclusionMacro.class);

  /**
   * Boolean parameter, default false, that makes createContent replace placeholders in the body
   * with properties of the transcluding document before rendering.
   */
  public static final String PARAM_APPLY_DOCUMENT_PROPERTIES =
          "apply-document-properties";
  /**
   * Read only through the static allowTransitiveTransclusion, where it defaults to false.
   */
  public static final String PARAM_ALLOW_TRANSITIVE_TRANSCLUSION =
          "allow-transitive-transclusion";
  public static final String PARAM_FORCE_SHOW = "force-show";
  /**
   * Boolean parameter, default false. When true and the page entity exists, a TransclusionContext
   * carrying a highlight CSS class is put into the conversion context.
   */
  private static final String PARAM_HIGHLIGHT = "highlight";

  /**
   * Names of the parameters whose values may be supplied dynamically. The same array is handed to
   * both property providers below, so adding a name here makes it controllable by both.
   */
  private final String[] DYNAMIC_PARAMETERS = new String[]
                  {
                      "document", "ids", "tags", "select",
                      "taget-heading-level", "render-document-name-as-heading",
                      PARAM_APPLY_DOCUMENT_PROPERTIES,
                      PARAM_ALLOW_TRANSITIVE_TRANSCLUSION,
                      "render-error-on-no-content", "remove-template-buttons",
                      PARAM_FORCE_SHOW, PARAM_HIGHLIGHT
                  };
  // providing services

  protected final BootstrapManager bootstrapManager;

  /**
   * Protected so subclasses can reach the XHTML handler. Here it is passed into each document
   * creator, path context and helper that needs it.
   */
  protected final XhtmlContentHandler xhtmlContent;

  private final PermissionManager permissionManager;

  private final GroupManager groupManager;

  protected final ProjectdocUser user;

  private final PredefinedSearchBuilder predefinedSearchBuilder;

  private final ProjectdocDoctypeService doctypeService;

  private final SearchManager searchManager;

  private final LabelManager labelManager;

  /**
   * Used only when building the DocumentFetcher for a full query in createQuery.
   */
  private final ProjectdocMarkerSupport contentMarkerSupport;

  // services for fragment caching
  private final ProjectdocPageFragmentsService fragmentService;

  /**
   * Supplies the function parser handed to the QueryBuilder in createQuery.
   */
  private final FunctionParserService functionParserService;

  /**
   * Applied second: it works on the output of contextControl and reads its values through the
   * conversion context.
   */
  private final RemoteControlledPropertiesProvider remoteControl =
          new RemoteControlledPropertiesProvider("render-id", "render-classes",
                                                 DYNAMIC_PARAMETERS);

  /**
   * Applied first, and only when the page entity is a Page, because it needs a
   * PropertyFromContextHelper built for that page.
   */
  private final ContextControlledPropertiesProvider contextControl =
          new ContextControlledPropertiesProvider("render-id",
                                                  "render-classes",
                                                  DYNAMIC_PARAMETERS);

  // ****    L i f e c y c l e    *******************************************

  protected AbstractTransclusionMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final XhtmlContentHandler xhtmlContent,
      final PermissionManager permissionManager, final GroupManager groupManager,
      final ProjectdocUser user,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final SearchManager searchManager, final LabelManager labelManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocPageFragmentsService fragmentService,
      final FunctionParserService functionParserService)
  {
    // The core services go to the superclass. Everything else is stored as is, with no null
    // checks.
    super(core);
    this.bootstrapManager = bootstrapManager;
    this.xhtmlContent = xhtmlContent;
    this.permissionManager = permissionManager;
    this.groupManager = groupManager;
    this.user = user;
    this.predefinedSearchBuilder = predefinedSearchBuilder;
    this.doctypeService = doctypeService;
    this.searchManager = searchManager;
    this.labelManager = labelManager;
    this.contentMarkerSupport = contentMarkerSupport;
    this.fragmentService = fragmentService;
    this.functionParserService = functionParserService;
  }

  // ****    M a c r o    ******************************************************

  @Override
  public Macro.BodyType getBodyType()
  {
    // The rich text body acts as a template. It is cleaned, filled with dynamic properties and
    // handed to the rendering helpers.
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.BLOCK;
  }

  // ****    M a c r o    ******************************************************

  @Override
  public String licensedExecute(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    // While the search index is being built (a Lucene runtime context), transclusion is skipped
    // entirely and nothing is rendered.
    final boolean isLuceneContext =
            TransclusionMode.isLuceneRuntimeContext(conversionContext);
    if (isLuceneContext)
    {
      return StringUtils.EMPTY;
    }

    // A fresh I18NBean for the current user is created on each call and passed down to every step
    // that renders messages.
    final I18NBean i18n = user.createI18n();

    // Runs before the remote controller and the constraint check, so both see the overridden
    // values. Since the hook returns nothing, a subclass can only change parameters by mutating
    // the map.
    overrideParameters(i18n, body, parameters, conversionContext);

    // The controller is created outside the try but installed inside it, so the outer finally
    // removes it even when an early return or exception follows.
    final RemoteController remoteController =
            new RemoteController(parameters, conversionContext);
    try
    {
      remoteController.provideRemoteControls();

      // Example: with no document title and with "ids" set to "" and "tags" to "  ", all three are
      // blank, so a help and error page is returned instead of an unconstrained transclusion.
      if (preventUnconstrainedTransclusion(parameters))
      {
        return MessageRenderer.renderHelpAndErrorPage(i18n,
                                                      "projectdoc.macros.transclusion.preventUnconstrainedTransclusion");
      }

      final String documentTitle =
              TransclusionHelper.calcDocumentTitle(parameters,
                                                   conversionContext);

      final CrudeStopWatchLogger stopLogger =
              new CrudeStopWatchLogger("transclusion", documentTitle,
                      "Start with " + documentTitle + " ...");

      // May be null. In that case no artificial transclusion is recorded, and later no fragment is
      // stored in the cache.
      final ContentEntityObject transcludingPage =
              conversionContext.getEntity();

      if (transcludingPage != null)
      {
        provideTransclusion(conversionContext, documentTitle);
      }

      final PageFetcher pageFetcher = new PageFetcher(pageManager);
      final TranscludedPages transcludedPages =
              fetchTranscludedPages(i18n, pageFetcher, parameters,
                      conversionContext, documentTitle);

      // Filtering keeps the unfiltered list, so the next check can tell "no page found" apart from
      // "pages found but none viewable".
      transcludedPages.filterViewPermission(permissionManager, user.getUser());

      // If nothing was found, the subclass-overridable continueWithoutReferencedProperty decides
      // the output. If pages existed but all were filtered out, only a no-permission fragment is
      // returned, so their titles are not exposed.
      if (transcludedPages.isFilteredEmpty())
      {
        if (transcludedPages.isEmpty())
        {
          return continueWithoutReferencedProperty(parameters,
                  conversionContext, body, documentTitle, stopLogger, i18n);
        }
        else
        {
          return MacroUtils.noPermissionHtmlFragment();
        }
      }

      final SpaceAdminConsole console =
              spaceAdminCenter.ensureConsoleFor(conversionContext);

      final ContentEntityObject entity = conversionContext.getEntity();

      final PropertiesDocumentCreator creator =
              new PropertiesDocumentCreator(spaceAdminCenter, spaceManager,
                      user, i18nService, pageManager, attachmentManager,
                      xhtmlContent, storeService);
      // Only a Page gets a property helper. For any other entity type, or no entity, the
      // context-controlled step below is skipped and the body passes through unchanged.
      final PropertyFromContextHelper propertyFromContext =
              entity instanceof Page ? new PropertyFromContextHelper(
                      spaceAdminCenter, console, storeService, creator, i18n,
                      (Page) entity) : null;

      // Must run before pages are rendered, because it places the highlight TransclusionContext
      // into the shared conversion context.
      configureHighlightContext(parameters, conversionContext, entity);

      // The body goes through a fixed order: break elements are removed, then context properties
      // are applied, then remote properties, then the subclass's adjustBody. Each step works on
      // the previous step's output.
      final String cleanedBody = cleanBody(body, conversionContext);
      final String controlledBody =
              propertyFromContext != null ? contextControl
                      .applyDynamicProperties(parameters, cleanedBody,
                              propertyFromContext) : cleanedBody;
      final String dynamicBody =
              remoteControl.applyDynamicProperties(parameters, controlledBody,
                      conversionContext);

      final String adjustedDynamicBody =
              adjustBody(parameters, conversionContext, dynamicBody);

      // The caching context is shared by all pages in the loop; fetchContentForPage sets its
      // current fragment id for each page.
      final FragmentCachingContext fragmentCachingContext =
              new FragmentCachingContext(parameters, adjustedDynamicBody,
                      console);
      // Caching also needs the caching context to allow it and must not run in an administration
      // context, so admin views always render fresh content.
      final boolean useFragmentCaching =
              fragmentCachingContext.useFragmentCaching()
                      && !TransclusionMode.isLuceneRuntimeContext(
                      conversionContext)
                      && !AdministrationMode
                      .isAdministrationContext(conversionContext);

      final ProjectdocDocumentFacade documentFacade =
              ProjectdocDocumentFacade.createDocumentFacade(spaceAdminCenter,
                      storeService, core.createRequestTimeDocumentFetcher(),
                      conversionContext, i18n);

      final ProjectdocMacroContext macroContext =
              createMacroContext(parameters, adjustedDynamicBody,
                      conversionContext,
                      documentFacade.getProjectdocDocument());
      // Registers an element counter for this macro context. The inner finally destroys it,
      // whether rendering succeeds or fails.
      ContentElementCounter.create(macroContext);

      try
      {
        // Subclass hook that runs once, after the counter exists and before any page is rendered.
        prepareTranscludedPagesProcessing(parameters, conversionContext, i18n,
                documentFacade);

        // The initial capacity of 8192 characters only avoids early resizing. The same buffer is
        // reused later for the CSS wrapper.
        final StringBuilder buffer = new StringBuilder(8192);

        // The arbiter decides, from parameters, body and context, whether a properties table is
        // requested. That choice selects the query builder in createQuery.
        final TransclusionSuppressionArbiterFactory factory =
                new TransclusionSuppressionArbiterFactory(storeService,
                        featuresService, spaceAdminCenter);
        final TransclusionSuppressionArbiter suppressionArbiter =
                factory
                        .createTranclusionSuppressionArbiter(parameters,
                                dynamicBody, conversionContext);

        // Built once and shared by all transcluded pages.
        final Query query =
                createQuery(suppressionArbiter, i18n, parameters,
                        conversionContext, console);

        // Documents of all permitted pages are loaded into the store cache in one call before the
        // loop, so the per-page rendering can read them from the cache.
        final PropertiesLoadContext loadContext =
                PropertiesLoadContext.createWithContext(conversionContext);
        storeService.loadDocumentsToCache(spaceAdminCenter, loadContext,
                transcludedPages);

        for (final Page page : transcludedPages)
        {
          final String contentString =
                  fetchContentForPage(parameters, conversionContext,
                          transcludingPage, adjustedDynamicBody, documentTitle,
                          stopLogger, i18n, console, fragmentCachingContext,
                          useFragmentCaching, documentFacade, page,
                          suppressionArbiter, query);

          // Pages that render to blank output are skipped, so they add no empty markup between the
          // others.
          if (StringUtils.isNotBlank(contentString))
          {
            buffer.append(contentString);
          }
        }

        // Subclasses may append to or rewrite the buffer here before it is checked for blankness.
        finishTranscludedPagesProcessing(conversionContext, buffer);

        final String contentString = buffer.toString();
        // When every page rendered blank, the result is treated like a missing document, and the
        // "render-error-on-no-content" parameter decides whether an error page is shown.
        if (StringUtils.isBlank(contentString))
        {
          return renderTranscludedDocumentNotFoundError(parameters,
                  documentTitle, stopLogger, i18n);
        }
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Transcluded content:\n{}", contentString);
        }

        final String cssClasses =
                getParameterAsCss(parameters, "css-classes", null);
        final String wrappedContent;
        if (StringUtils.isNotBlank(cssClasses))
        {
          // Resetting the length reuses the buffer for the wrapper. The joined content is already
          // held in contentString.
          buffer.setLength(0);

          buffer.append("<div");
          // The CSS classes come from user parameters, so they are written through the attribute
          // encoder instead of being appended raw.
          EncodingUtils.appendEncodedAttribute(buffer, "class", cssClasses);
          buffer.append("'>").append(contentString).append("</div>");

          wrappedContent = buffer.toString();
        }
        else
        {
          wrappedContent = contentString;
        }

        // The final encoding is left to the concrete subclass, which gets the parameters and the
        // adjusted body to decide the format.
        final String encodedContent =
                encodeContent(parameters, adjustedDynamicBody,
                        conversionContext, wrappedContent);

        stopLogger.logDebug("Finished Transclusion Macro Rendering.");

        return encodedContent;
      }
      finally
      {
        ContentElementCounter.destroyContext(macroContext);
      }
    }
    finally
    {
      // Runs on every path out of the method: normal return, early error return or exception. Both
      // the remote controller removal and the finish hook always happen.
      remoteController.removeRemoteController();
      finish(parameters, conversionContext);
    }
  }

  /**
   * By default a missing target page gives the same not-found output as blank content. Subclasses
   * can override this to render something from the body instead.
   */
  protected String continueWithoutReferencedProperty(
      final Map<String, String> parameters,
      final ConversionContext conversionContext, final String body,
      final String documentTitle, final CrudeStopWatchLogger stopLogger,
      final I18NBean i18n)
  {
    return renderTranscludedDocumentNotFoundError(parameters, documentTitle,
                                                  stopLogger, i18n);
  }

  /**
   * Identity by default. It is the last step that changes the body before caching, context
   * creation and rendering use it.
   */
  protected String adjustBody(final Map<String, String> parameters,
      final ConversionContext conversionContext, final String body)
  {
    return body;
  }

  /**
   * Called after all pages are rendered and before the buffer is checked for blankness.
   */
  protected void finishTranscludedPagesProcessing(
      final ConversionContext conversionContext, final StringBuilder buffer)
  {
    // hook for subclasses
  }

  protected void prepareTranscludedPagesProcessing(
      final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n,
      final ProjectdocDocumentFacade documentFacade)
  {
    // hook for subclasses
  }

  /**
   * Called from the outer finally, so it also runs after early returns such as the constraint
   * error or the no-permission fragment.
   */
  protected void finish(final Map<String, String> parameters, final ConversionContext conversionContext)
  {
    // hook for subclasses
  }

  protected boolean preventUnconstrainedTransclusion(
      final Map<String, String> parameters)
  {
    // Returns true only when the document title, "ids" and "tags" are all null, empty or
    // whitespace. Any one of them being set allows the transclusion.
    return StringUtils.isBlank(TransclusionHelper.getDocumentTitle(parameters))
            && StringUtils.isBlank(parameters.get("ids"))
            && StringUtils.isBlank(parameters.get("tags"));
  }

  protected String cleanBody(final String body,
      final ConversionContext conversionContext)
  {
    // When the context carries no "macroName" property, break elements in the body are turned into
    // newlines. Otherwise the body is returned untouched.
    if (null == conversionContext.getProperty("macroName"))
    {
      return BrRemover.replaceWithNewLines(body);
    }
    return body;
  }

  private void configureHighlightContext(
      final Map<String, String> parameters,
      final ConversionContext conversionContext,
      final ContentEntityObject entity)
  {
    // Without an entity there is no id for the TransclusionContext, so highlighting is silently
    // skipped.
    if (entity != null)
    {
      final boolean doHighlight =
              getParameterAsBoolean(parameters, PARAM_HIGHLIGHT, "false");
      if (doHighlight)
      {
        // The context carries the id of the page being rendered plus a fixed highlight class, and
        // the rendering code reads it from the conversion context.
        final TransclusionContext transclusionContext =
                TransclusionContext.Builder.a(entity.getId())
                        .withHighlightCssClass("projectdoc-tour-highlight")
                        .build();
        TransclusionContext.putTo(conversionContext, transclusionContext);
      }
    }
  }

  /**
   * Runs first in licensedExecute, before any parameter is read there.
   */
  protected void overrideParameters(final I18NBean i18n, final String body,
      final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    // hook for subclasses
  }

  /**
   * Renders one transcluded page. It derives a fragment cache id and heading context, returns
   * cached content when caching is on and the id hits. Otherwise it renders fresh content, stores
   * it when possible and gives HTML ids unique values.
   */
  protected String fetchContentForPage(final Map<String, String> parameters,
      final ConversionContext conversionContext,
      final ContentEntityObject transcludingPage, final String dynamicBody,
      final String documentTitle, final CrudeStopWatchLogger stopLogger,
      final I18NBean i18n, final SpaceAdminConsole console,
      final FragmentCachingContext fragmentCachingContext,
      final boolean useFragmentCaching,
      final ProjectdocDocumentFacade documentFacade,
      final Page transcludedPage,
      final TransclusionSuppressionArbiter suppressionArbiter,
      final Query query)
  {
    final ProjectdocDocument transcludingProjectdocDocument =
            documentFacade.getProjectdocDocument();
    // A new macro context is built for each page, separate from the one that owns the element
    // counter in licensedExecute.
    final ProjectdocMacroContext macroContext =
            createMacroContext(parameters, dynamicBody, conversionContext,
                    transcludingProjectdocDocument);
    Headings.copyHeadingInfo(macroContext, conversionContext);

    // The specifier becomes part of the fragment id, so the same page transcluded under different
    // specifiers, or in scroll mode, is cached separately.
    final String transclusionIdSpecifier =
            calcTransclusionIdSpecifier(conversionContext,
                    transcludingProjectdocDocument);

    // The id combines the parameters, the transcluded page's id and the specifier, so a change to
    // any of them leads to a different cache entry.
    final PageFragmentId id =
            TransclusionHelper.createPageFragmentId(parameters,
                    Long.valueOf(transcludedPage.getId()),
                    transclusionIdSpecifier);

    // Sets the id on the shared caching context. It is read back when storing the fragment below,
    // so this call must come first.
    fragmentCachingContext.setPageFragmentId(id);

    final MacroParameterContext macroParamContext =
            new DefaultMacroParameterContext(spaceAdminCenter, parameters,
                    conversionContext);
    final LevelBaseCalculator calculator =
            new LevelBaseCalculator(macroParamContext);
    // The heading level base comes from the macro parameters and decides which heading levels the
    // transcluded content uses.
    final MacroDesc.MacroLevel level = calculator.calcLevelBase();

    final Headings headings = new Headings(macroContext);
    final boolean enableHeadingNumbers =
            headings.calcEnableHeadingNumbers(conversionContext,
                    documentFacade);

    // The transcluding context combines the page, the "render document name as heading" choice and
    // heading numbering. The cache uses it for lookup.
    final TranscludingContextHelper contentContextHelper =
            new TranscludingContextHelper(console, transcludedPage,
                    calculator.isRenderDocNameAsHeading(),
                    enableHeadingNumbers);

    final TranscludingContext trancludingContext =
            contentContextHelper.createTranscludingContext(level);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Page Fragments Cache with context: {}", trancludingContext);
    }

    if (useFragmentCaching)
    {
      // A hit needs both the id and a matching transcluding context. A null result means a miss
      // and falls through to rendering.
      final Content content = fragmentService.fetchContent(id, trancludingContext);
      if (content != null)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Page Fragments Cache hit for {}: {}", id, level);
        }
        final String plain = content.toString();
        // Cached content is encoded and returned directly, so it skips UniqueHtmlIdsHelper, which
        // runs only on freshly rendered content.
        return encodeContent(parameters, dynamicBody, conversionContext, plain);
      }
      else
      {
        if(LOG.isDebugEnabled())
        {
          LOG.debug("Page Fragments Cache miss for {}: {}", id, level);
        }
      }
    }

    final Content content =
            createContent(parameters, conversionContext, dynamicBody,
                    macroContext, documentTitle, stopLogger, transcludedPage,
                    i18n, console, trancludingContext, suppressionArbiter,
                    query);

    // Fragments are stored with the transcluding page's id, so storing is skipped when that page
    // is null even if caching is enabled.
    if (useFragmentCaching && transcludingPage != null)
    {
      final long pageId = transcludingPage.getId();
      final PageFragment fragment =
              new PageFragment(fragmentCachingContext.getPageFragmentId(),
                      content, Long.valueOf(pageId));

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Store to Page Fragments Cache {}: {}", fragment.getId(),
                content.getLevel());
      }

      fragmentService.addContent(fragment);

      if (LOG.isTraceEnabled())
      {
        LOG.trace("Transclusion Macro adds to cache: " + fragment
                + "\nCache is now:\n" + fragmentService);
      }
    }

    // The cache holds content before the unique-id step, so this step runs only on the freshly
    // rendered result.
    return new UniqueHtmlIdsHelper(macroContext).executeToString(
            conversionContext, content.toString());
  }

  /**
   * Builds a TransclusionMacroHelper for this page and renders it. When apply-document-properties
   * is true, placeholders in the body are first replaced with properties of the transcluding
   * document.
   */
  protected Content createContent(final Map<String, String> parameters,
      final ConversionContext conversionContext, final String dynamicBody,
      final ProjectdocMacroContext macroContext, final String documentTitle,
      final CrudeStopWatchLogger stopLogger, final Page transcludedPage,
      final I18NBean i18n, final SpaceAdminConsole console,
      final TranscludingContext trancludingContext,
      final TransclusionSuppressionArbiter suppressionArbiter,
      final Query query) throws TemplateParseException,
      PropertyPathRecursionException
  {
    // Heading numbering here comes only from the conversion context property, unlike the
    // Headings-based value computed in fetchContentForPage.
    final boolean enableHeadingNumbers =
            calcEnableNumbers(conversionContext);

    final TransclusionMacroHelper helper =
            new TransclusionMacroHelper(suppressionArbiter, bootstrapManager,
                    xhtmlContent, permissionManager, groupManager,
                    spaceManager, pageManager, attachmentManager, user,
                    i18nService, spaceAdminCenter, i18n, storeService,
                    featuresService, creatorService, enableHeadingNumbers,
                    true);

    final boolean applyDocumentProperties =
            getParameterAsBoolean(parameters, PARAM_APPLY_DOCUMENT_PROPERTIES,
                    "false");

    final Content content;
    if (applyDocumentProperties)
    {
      // Both the replacer and the replaced text are passed on, so the helper can keep using the
      // replacer while rendering.
      final TemplatePlaceholderReplacer replacer =
              createTemplateReplacer(conversionContext, console, i18n);
      final String placeholdersAsText =
              replacePlaceholders(replacer, dynamicBody);

      content =
              helper.createContent(parameters, query, conversionContext,
                      stopLogger, documentTitle, transcludedPage, replacer,
                      placeholdersAsText, trancludingContext);
    }
    else
    {
      // Without document properties, the helper gets a null replacer and the unreplaced body.
      content =
              helper.createContent(parameters, query, conversionContext,
                      stopLogger, documentTitle, transcludedPage, null,
                      dynamicBody, trancludingContext);
    }

    return content;
  }

  /**
   * Default resolution: one page looked up by title in the current space. Subclasses override this
   * to resolve pages from ids or tags.
   */
  protected TranscludedPages fetchTranscludedPages(final I18NBean i18n,
      final PageFetcher pageFetcher, final Map<String, String> parameters,
      final ConversionContext conversionContext, final String documentTitle)
  {
    final Page page =
            pageFetcher.fetchPage(conversionContext.getSpaceKey(),
                    documentTitle);

    return new TranscludedPages(page);
  }

  protected void provideTransclusion(
      final ConversionContext conversionContext, final String documentTitle)
  {
    // Recording happens only when the context holds a set of transcluded titles. It also needs the
    // current page to resolve to a projectdoc document and the title to resolve to a page
    // reference; otherwise nothing is recorded.
    final Set<String> transcludedDocumentTitles =
            TransclusionMacroHelper.safeCast(conversionContext);
    if (transcludedDocumentTitles != null)
    {
      final ConfluenceDocumentService confluenceDocumentCreator =
              new ConfluenceDocumentCreator(pageManager);
      final ConfluenceDocument transcludingConfluenceDocument =
              confluenceDocumentCreator
                      .createConfluenceDocument(conversionContext);
      if (transcludingConfluenceDocument != null)
      {
        final ProjectdocDocument transcludingProjectdocDocument =
                storeService.getDocumentFor(spaceAdminCenter,
                        transcludingConfluenceDocument, conversionContext);
        if (transcludingProjectdocDocument != null)
        {
          final ArtificialTransclusionHelper transclusionHelper =
                  new ArtificialTransclusionHelper(transcludedDocumentTitles);
          final PageReferenceTitle pageRef =
                  confluenceDocumentCreator.createPageReference(
                          conversionContext.getSpaceKey(), documentTitle);

          if (pageRef != null)
          {
            // Checks that the context and the resolved document share an id before the
            // transclusion is recorded against that document.
            CheckUtils.checkContextAndDocumentHaveSameId(conversionContext,
                    transcludingProjectdocDocument);
            transclusionHelper
                    .provideTransclusion(transcludingProjectdocDocument,
                            pageRef.getSpaceKey(), pageRef.getPageTitle(null));
          }
        }
      }
    }
  }

  /**
   * Produces the final markup. It is called once for the joined output and once for each cache hit
   * in fetchContentForPage.
   */
  protected abstract String encodeContent(Map<String, String> parameters,
      String dynamicBody, ConversionContext conversionContext,
      String content);

  /**
   * The replacer reads properties of the document being rendered (the conversion context's page)
   * and uses the parse configuration meant for non-rendering use.
   */
  private TemplatePlaceholderReplacer createTemplateReplacer(
      final ConversionContext conversionContext,
      final SpaceAdminConsole console, final I18NBean i18n)
  {
    final PropertiesDocumentCreator creator =
            new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
                    i18nService, pageManager, attachmentManager, xhtmlContent,
                    storeService);
    final PropertiesDocument document =
            creator.fetchDocument(conversionContext);

    final SelectedPropertyPath.PathContext pathContext =
            new SelectedPropertyPath.PathContext(storeService, xhtmlContent,
                    creator, spaceAdminCenter, spaceManager, pageManager);
    final TemplatePropertiesAdapter adapter =
            new TemplatePropertiesAdapter(pathContext, console,
                    conversionContext, document);

    return new TemplatePlaceholderReplacer(bootstrapManager, i18n,
            conversionContext, creator, adapter,
            ParseConfig.DEFAULT_NOT_FOR_RENDERING);
  }

  private String replacePlaceholders(
      final TemplatePlaceholderReplacer replacer, final String body)
      throws TemplateParseException, PropertyPathRecursionException
  {
    // The replacer returns a WhereConstraint. Its where clause text is the body with placeholders
    // replaced.
    final WhereConstraint bodyReplaced = replacer.execute(body);
    return bodyReplaced.getWhereClause();
  }

  private boolean calcEnableNumbers(final ConversionContext conversionContext)
  {
    final Object enableViaContextObject =
            conversionContext.getProperty(Headings.ENABLE_HEADING_NUMBERS
                    .getContextKey());
    // Only a Boolean TRUE enables numbering. An absent property, a Boolean FALSE or a non-Boolean
    // value such as the string "true" all give false.
    if (enableViaContextObject instanceof Boolean)
    {
      if (((Boolean) enableViaContextObject).booleanValue())
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    return false;
  }

  private String renderTranscludedDocumentNotFoundError(
      final Map<String, String> parameters, final String documentTitle,
      final CrudeStopWatchLogger stopLogger, final I18NBean i18n)
  {
    if (stopLogger.isDebugEnabled())
    {
      stopLogger.logDebug("No transcluded page found. Quitting ...");
    }

    // Defaults to true, so the error page is shown unless the parameter is set to false. In that
    // case an empty string is returned.
    final boolean renderError =
            getParameterAsBoolean(parameters, "render-error-on-no-content",
                    "true");
    if (renderError)
    {
      // Missing ids and tags become empty strings, so the error page always gets non-null values
      // to show.
      final String idString = getParameter(parameters, "ids", StringUtils.EMPTY);
      final String tagString = getParameter(parameters, "tags", StringUtils.EMPTY);

      return TransclusionMacroHelper.renderHelpAndErrorPage(i18n,
              documentTitle, idString, tagString);
    }

    return StringUtils.EMPTY;
  }

  private Query createQuery(
      final TransclusionSuppressionArbiter suppressionArbiter,
      final I18NBean i18n, final Map<String, String> parameters,
      final ConversionContext conversionContext, final SpaceAdminConsole console)
  {
    final Query query;
    // A properties table needs the full query machinery: document fetching, property paths,
    // functions and the search space keys taken from the parameters. Otherwise a select-only query
    // built from the parameters is enough.
    if (suppressionArbiter.isPropertiesTableRequested())
    {
      final PropertiesDocumentCreator creator =
              new PropertiesDocumentCreator(spaceAdminCenter, spaceManager,
                      user, i18nService, pageManager, attachmentManager,
                      xhtmlContent, storeService);

      final DocumentFetcher fetcher =
              new DocumentFetcher(xhtmlContent, spaceAdminCenter,
                      spaceManager, contentMarkerSupport, user, searchManager,
                      predefinedSearchBuilder, pageManager, storeService,
                      creator);
      final StatefulDocumentPropertyFetcher propertyFetcher =
              new StatefulDocumentPropertyFetcher(spaceAdminCenter,
                      spaceManager, pageManager, xhtmlContent, i18n);
      final SelectedPropertyPath.PathContext pathContext =
              new SelectedPropertyPath.PathContext(storeService,
                      propertyFetcher, creator, spaceAdminCenter, spaceManager,
                      pageManager);

      final QueryBuilder builder =
              new QueryBuilder(spaceAdminCenter, pathContext, user, creator,
                      fetcher, doctypeService,
                      functionParserService
                              .callParser(new DefaultFunctionContext()));

      final SpaceKeysHelper spaceKeysHelper =
              new SpaceKeysHelper(spaceAdminCenter, spaceManager, labelManager);
      final SpaceKeysSpecification spaceKeysSpec =
              spaceKeysHelper
                      .calcSearchSpaceKeys(parameters, conversionContext);

      query = builder.createQuery(i18n, parameters, conversionContext, spaceKeysSpec);
    }
    else
    {
      final SelectOnlyQueryBuilder builder =
              new SelectOnlyQueryBuilder(i18n, console, parameters);
      query = builder.createQuery(user);
    }
    return query;
  }

  /**
   * Static so callers without a macro instance can check the setting. It defaults to false when
   * the parameter is absent.
   */
  public static boolean allowTransitiveTransclusion(
      final Map<String, String> parameters)
  {
    return MacroUtils.getParameterAsBoolean(parameters,
                                            PARAM_ALLOW_TRANSITIVE_TRANSCLUSION,
                                            "false");
  }

  private String calcTransclusionIdSpecifier(
      final ConversionContext conversionContext,
      final ProjectdocDocument transcludingProjectdocDocument)
  {
    final String transclusionIdSpecifier;
    final Object transclusionIdSpecifierContextProperty =
            conversionContext
                    .getProperty("de.cytetix.projectdoc.transclusion.id-specifier");
    // A String specifier in the conversion context takes precedence over the document property and
    // is used as is.
    if (transclusionIdSpecifierContextProperty instanceof String)
    {
      transclusionIdSpecifier = (String) transclusionIdSpecifierContextProperty;
    }
    else
    {
      if (transcludingProjectdocDocument != null)
      {
        final DocumentProperty transclusionIdSpecifierProperty =
                transcludingProjectdocDocument
                        .getProperty("projectdoc.transclusion.id-specifier");

        // The document property is rendered and every "/" and "#" in it becomes "_", so "a/b#c"
        // gives "a_b_c". Without the property the specifier is null.
        transclusionIdSpecifier =
                transclusionIdSpecifierProperty != null ? StringUtils
                        .replaceChars(
                                transclusionIdSpecifierProperty
                                        .renderAndSet(conversionContext,
                                                creatorService), "/#", "__")
                        : null;
      }
      else
      {
        transclusionIdSpecifier = null;
      }
    }

    // In scroll mode "#SCROLL" is appended, so "a_b" becomes "a_b#SCROLL". A null specifier
    // becomes just "#SCROLL", which keeps scroll-mode fragments apart in the cache.
    if (ScrollOfficeSupport.isScrollModeActive(conversionContext))
    {
      return transclusionIdSpecifier != null ? new StringBuilder().append(
              transclusionIdSpecifier).append('#')
              .append("SCROLL")
              .toString() : "#SCROLL";
    }
    return transclusionIdSpecifier;
  }
}
