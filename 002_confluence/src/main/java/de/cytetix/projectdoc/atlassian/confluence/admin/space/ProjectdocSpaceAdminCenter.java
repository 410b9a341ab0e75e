/*
 * Builds and caches per-space admin consoles for rendering. Each console wraps a space's home
 * page, read as a properties document, together with the authenticated user's personal-space
 * settings and defaults that depend on the output type. Lookups through ensureConsoleFor,
 * getConsoleFor and the context-plus-Space createConsoleFor share one AdminConsoleCache, stored
 * both in the conversion context and in the request-scoped thread-local cache, so each space key
 * is built once per cache. The other createConsoleFor overloads skip the cache and build a new
 * console on every call. While documents are read for a space, a no-op console is registered for
 * that space as a placeholder and removed afterwards. When there is no space, no readable home
 * page or no valid doctype, a NoopSpaceAdminConsole is returned instead of an
 * AttachedSpaceAdminConsole.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.sal.api.ApplicationProperties;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.PrintQuirkMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.ScrollOfficeSupport;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.persistence.RequestTimeDocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold only final collaborators; all per-request state lives in the AdminConsoleCache,
 * which is looked up again on each call.
 */
public class ProjectdocSpaceAdminCenter implements SpaceAdminCenter
{
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(ProjectdocSpaceAdminCenter.class);

  private final ApplicationProperties applicationProperties;
  private final BootstrapManager bootstrapManager;
  /**
   * Used in calcDocument to check view permission on home pages and passed to every console built
   * here; the personal space itself is resolved from MacroUtils' authenticated user, not from this
   * field.
   */
  private final ProjectdocUser user;
  private final I18nService i18nService;
  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  private final AttachmentManager attachmentManager;
  private final LocaleManager localeManager;
  private final ProjectdocDocumentService projectdocService;
  /**
   * Shared by the fetchers, the document creator, the sources helper and each attached console
   * this center builds.
   */
  private final XhtmlContentHandler xhtmlContentNoMetrics;
  private final LabelManager labelManager;
  private final ProjectdocMarkerSupport contentMarkerSupport;
  private final SearchManager searchManager;
  private final PredefinedSearchBuilder predefinedSearchBuilder;
  /**
   * Built once per instance; calcDocument and calcUserSpace borrow its renderer for their
   * request-time fetchers, and calcUserSpace hands it to SpacePropertiesSourcesHelper and
   * ProjectdocSpace.
   */
  private final DocumentFetcher fetcher;

  // ****************************** Initializer *******************************

  public ProjectdocSpaceAdminCenter(
      final ApplicationProperties applicationProperties,
      final BootstrapManager bootstrapManager,
      final ProjectdocUser user,
      final I18nService i18nService,
      final SpaceManager spaceManager,
      final PageManager pageManager, final AttachmentManager attachmentManager,
      final LocaleManager localeManager,
      final ProjectdocDocumentService projectdocService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final LabelManager labelManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder)
  {
    this.applicationProperties = applicationProperties;
    this.bootstrapManager = bootstrapManager;
    this.user = user;

    this.i18nService = i18nService;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.localeManager = localeManager;
    this.projectdocService = projectdocService;
    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
    this.labelManager = labelManager;
    this.contentMarkerSupport = contentMarkerSupport;
    this.searchManager = searchManager;
    this.predefinedSearchBuilder = predefinedSearchBuilder;

    // The creator exists only to feed the DocumentFetcher below; both receive this center as a
    // collaborator.
    final PropertiesDocumentCreator creator = new PropertiesDocumentCreator(
        this, spaceManager, user, i18nService, pageManager, attachmentManager,
        xhtmlContentNoMetrics, projectdocService);
    this.fetcher = new DocumentFetcher(xhtmlContentNoMetrics, this,
        spaceManager, contentMarkerSupport, user, searchManager,
        predefinedSearchBuilder, pageManager, projectdocService, creator);
  }

  /**
   * Same field setup as the public constructor, but takes a ready DocumentFetcher instead of
   * assembling one from the other collaborators.
   */
  private ProjectdocSpaceAdminCenter(
      final ApplicationProperties applicationProperties,
      final BootstrapManager bootstrapManager,
      final ProjectdocUser user,
      final I18nService i18nService,
      final SpaceManager spaceManager,
      final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final LocaleManager localeManager,
      final ProjectdocDocumentService projectdocService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final LabelManager labelManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final DocumentFetcher fetcher)
  {
    this.applicationProperties = applicationProperties;
    this.bootstrapManager = bootstrapManager;
    this.user = user;

    this.i18nService = i18nService;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.localeManager = localeManager;
    this.projectdocService = projectdocService;
    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
    this.labelManager = labelManager;
    this.contentMarkerSupport = contentMarkerSupport;
    this.searchManager = searchManager;
    this.predefinedSearchBuilder = predefinedSearchBuilder;

    this.fetcher = fetcher;
  }

  /**
   * Static factory that exposes the private constructor, so the caller supplies the
   * DocumentFetcher.
   */
  public static ProjectdocSpaceAdminCenter test(
      final ApplicationProperties applicationProperties,
      final BootstrapManager bootstrapManager,
      final ProjectdocUser user,
      final I18nService i18nService,
      final SpaceManager spaceManager,
      final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final LocaleManager localeManager,
      final ProjectdocDocumentService projectdocService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final LabelManager labelManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final DocumentFetcher fetcher)
  {
    return new ProjectdocSpaceAdminCenter(applicationProperties,
        bootstrapManager, user, i18nService, spaceManager, pageManager,
        attachmentManager, localeManager, projectdocService,
        xhtmlContentNoMetrics, labelManager, contentMarkerSupport,
        searchManager, predefinedSearchBuilder, fetcher);
  }

  // ********************************* Methods ********************************

  @Override
  public SpaceAdminConsole ensureConsoleFor(
      final ConversionContext conversionContext)
  {
    // Uses the context's own space key; if nothing is cached and that key is null,
    // createConsoleFor returns a no-op console with no space that carries the user space.
    return ensureConsoleFor(conversionContext, conversionContext.getSpaceKey());
  }

  @CheckForNull
  @Override
  public SpaceAdminConsole getConsoleFor(
      final ConversionContext conversionContext)
  {
    // Pure lookup with create set to false: a miss yields null. While a console for this space is
    // being built, the cached placeholder no-op console is returned instead.
    final AdminConsoleCache cache = fetchCache(conversionContext);

    final String spaceKey = conversionContext.getSpaceKey();
    final SpaceAdminConsole spaceConsole = fetchConsole(conversionContext,
        cache, spaceKey, false);

    return spaceConsole;
  }

  @Override
  public SpaceAdminConsole ensureConsoleFor(
      final ConversionContext conversionContext, final String spaceKey)
  {
    // With create set to true, the caller gets the cached console or one that is built, stored and
    // then returned; the context must be non-null because fetchCache reads its properties.
    final AdminConsoleCache cache = fetchCache(conversionContext);
    final SpaceAdminConsole spaceAdminConsole = fetchConsole(conversionContext,
        cache, spaceKey, true);
    return spaceAdminConsole;
  }

  /**
   * Despite its name this goes through the cache and returns any console already stored under the
   * space's key. On a miss the console is built from the key alone, so the space is read again
   * from SpaceManager rather than taken from the argument.
   */
  public SpaceAdminConsole createConsoleFor(
      final ConversionContext conversionContext, final Space space)
  {
    final AdminConsoleCache cache = fetchCache(conversionContext);

    final SpaceAdminConsole spaceAdminConsole = fetchOrCreateConsole(
        conversionContext, cache, space);
    return spaceAdminConsole;
  }

  /**
   * Resolves the cache in three steps: the context property, then the request cache, then a new
   * instance. Only a new cache is written to both places; one found in the request cache is
   * returned without being attached to this context, so later calls with the same context search
   * the request cache again.
   */
  private static AdminConsoleCache fetchCache(
      final ConversionContext conversionContext)
  {
    if (ProjectdocLoggingComponents.isDebugEnabled())
    {
      ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
          "Fetching Admin Console Cache ...");
    }

    AdminConsoleCache cache = (AdminConsoleCache) conversionContext
        .getProperty(AdminConsoleCache.KEY);
    if (cache == null)
    {
      final Map<Object, Object> local = RequestCacheThreadLocal
          .getRequestCache();

      final Object object = local.get(AdminConsoleCache.KEY);
      // The instanceof test also rejects a missing entry, so a null value falls through to
      // creating a new cache.
      if (object instanceof AdminConsoleCache)
      {
        cache = (AdminConsoleCache) object;
      }
      else
      {
        if (ProjectdocLoggingComponents.isDebugEnabled())
        {
          ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
              "Created new Admin Console Cache.");
        }
        cache = new AdminConsoleCache();
        conversionContext.setProperty(AdminConsoleCache.KEY, cache);
        // Putting the cache in the request cache lets conversion contexts on the same request
        // thread share consoles.
        local.put(AdminConsoleCache.KEY, cache);
      }
    }

    return cache;
  }

  /**
   * Returns true only when it stored a new placeholder, which tells the caller it owns the
   * removal. An existing console, a null context or a null space leaves the cache untouched and
   * returns false.
   */
  private boolean initNoopConsoleForIfNotPresent(
      @Nullable final ConversionContext conversionContext,
      @Nullable final Space space)
  {
    if (conversionContext != null && space != null)
    {
      final AdminConsoleCache cache = fetchCache(conversionContext);
      final SpaceAdminConsole console = cache
          .getConsoleForSpace(space.getKey());
      if (null == console)
      {
        // This single-argument variant carries the space but no user space, and passes true as its
        // last argument, unlike the other no-op variants.
        final SpaceAdminConsole noopConsole = createNoopSpaceAdminConsole(space);
        cache.setConsoleForSpace(noopConsole);
        return true;
      }
    }
    return false;
  }

  /**
   * Removes whatever is cached under the space key; callers reach it only from finally blocks,
   * after initNoopConsoleForIfNotPresent returned true.
   */
  private void removeNoopConsoleForSpace(
      @Nullable final ConversionContext conversionContext,
      @Nullable final Space space)
  {
    if (conversionContext != null && space != null)
    {
      final AdminConsoleCache cache = fetchCache(conversionContext);
      cache.removeConsoleForSpace(space.getKey());
    }
  }

  /**
   * With create set to false this is a plain cache read. With create set to true, a miss builds a
   * console and stores it only after building has finished.
   */
  private SpaceAdminConsole fetchConsole(
      final ConversionContext conversionContext, final AdminConsoleCache cache,
      final String spaceKey, final boolean create)
  {
    if (ProjectdocLoggingComponents.isDebugEnabled())
    {
      ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
          "Fetching Space Admin Console for " + spaceKey + " ...");
    }

    SpaceAdminConsole spaceConsole = cache.getConsoleForSpace(spaceKey);
    // A cached console, including a placeholder, is returned as is even when create is true.
    if (null == spaceConsole && create)
    {
      if (ProjectdocLoggingComponents.isDebugEnabled())
      {
        ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
            "Space Admin Console for " + spaceKey + " has to be created ...");
      }

      // Passing the context's current entity lets calcDocument tell whether the page being
      // rendered is the space home page itself.
      spaceConsole = createConsoleFor(conversionContext,
          conversionContext.getEntity(), spaceKey);

      if (ProjectdocLoggingComponents.isDebugEnabled())
      {
        // A console built for a null key has no space, hence the fallback text in the log message.
        final Space space = spaceConsole.getSpace();
        ProjectdocLoggingComponents
            .logPerformanceOnDebug(conversionContext,
                "Setting Space Admin Console for "
                    + (space != null ? space.getKey() : "<undefined>")
                    + " to cache...");
      }
      // Any placeholder registered during the build has already been removed in createConsoleFor's
      // finally block, so the finished console takes its place.
      cache.setConsoleForSpace(spaceConsole);
    }

    return spaceConsole;
  }

  private SpaceAdminConsole fetchOrCreateConsole(
      final ConversionContext conversionContext, final AdminConsoleCache cache,
      final Space space)
  {
    return fetchConsole(conversionContext, cache, space.getKey(), true);
  }

  @Override
  public SpaceAdminConsole createConsoleFor(final String spaceKey)
  {
    // Uncached build with no context and no entity; no placeholder is registered, because
    // initNoopConsoleForIfNotPresent requires a context.
    return createConsoleFor(null, null, spaceKey);
  }

  @Override
  public SpaceAdminConsole createConsoleFor(
      final ConversionContext conversionContext, final String spaceKey)
  {
    // Uncached build; with a null entity, calcDocument tries parseAtRequestTime on the home page
    // before fetchDocument.
    return createConsoleFor(conversionContext, null, spaceKey);
  }

  /**
   * Resolves a key to a Space. A null key short-cuts to a no-op console with no space but with the
   * user space; a key that SpaceManager cannot resolve reaches the Space overload as null.
   */
  private SpaceAdminConsole createConsoleFor(
      final ConversionContext conversionContext,
      @Nullable final ContentEntityObject currentEntity, final String spaceKey)
  {
    if (spaceKey == null)
    {
      // The user space is still computed here, so even this no-op console carries the
      // personal-space settings.
      final ProjectdocSpace userSpace = calcUserSpace(conversionContext);
      return createNoopSpaceAdminConsole(userSpace);
    }
    else
    {
      final Space space = spaceManager.getSpace(spaceKey);
      return createConsoleFor(conversionContext, currentEntity, space);
    }
  }

  @Override
  public SpaceAdminConsole createConsoleFor(final Space space)
  {
    // Uncached build with no context, so the attached console uses a context created from the home
    // page document.
    return createConsoleFor(null, null, space);
  }

  /**
   * Builds a console in three stages. First the user space, which is skipped in administration,
   * Lucene runtime and space-console contexts. Then the target space's home page document. Then
   * output-dependent default properties. Each stage that reads documents runs while a placeholder
   * for the space sits in the cache, so a nested cache lookup for that space during the work finds
   * a no-op console.
   */
  private SpaceAdminConsole createConsoleFor(
      @Nullable final ConversionContext context,
      @Nullable final ContentEntityObject currentEntity, final Space space)
  {
    // A null context means the caller's render settings, such as the output type, cannot reach the
    // console; the stack trace shows which caller did this.
    if (LOG.isDebugEnabled() && context == null)
    {
      LOG.debug("No context specified to create space console, therefore "
          + "context configuration is not propagated:\n{}",
          LoggingUtils.getCytetixStackTrace());
    }

    final String spaceKey = space != null ? space.getKey() : null;
    // In admin-like contexts the user space is left null, so the console receives only the space's
    // own settings.
    final boolean administrationConsoleRequested = isAdministrationConsole(
        context) || isSpaceConsoleContext(context);
    final ProjectdocSpace userSpace;
    if (!administrationConsoleRequested)
    {
      if (LOG.isDebugEnabled())
      {
        debugConversionContextInState(context, spaceKey);
      }

      // initialize null space admin console
      final boolean hasNoopConsoleBeenCreated = initNoopConsoleForIfNotPresent(
          context, space);
      // The finally block removes the placeholder even if calcUserSpace throws, and only when this
      // call added it, so a console that was already cached stays in place.
      try
      {
        userSpace = calcUserSpace(context);
      }
      finally
      {
        if (hasNoopConsoleBeenCreated)
        {
          removeNoopConsoleForSpace(context, space);
        }
      }
    }
    else
    {
      userSpace = null;
    }

    // Checked after the user space is resolved, so the no-op console for a null space still
    // carries the user space.
    if (space == null)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "No space specified, therefore creating Noop Space Console "
                + "with user space {}.\n{}", userSpace != null
                    ? userSpace.getKey() : null,
            LoggingUtils.getCytetixStackTrace());
      }
      return createNoopSpaceAdminConsole(userSpace);
    }

    // A second placeholder window around the home page read; the first one was already removed, so
    // it is normally created again here.
    final boolean hasNoopConsoleBeenCreated = initNoopConsoleForIfNotPresent(
        context, space);
    try
    {
      final PropertiesDocument document = calcDocument(context, currentEntity,
          space);
      // A null document covers three cases: the space has no home page, the user may not view it,
      // or its doctype is blank.
      if (document == null)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "Cannot find homepage for space {}, therefore creating Noop "
                  + "Space Console.\n{}",
              space.getKey(), LoggingUtils.getCytetixStackTrace());
        }
        return createNoopSpaceAdminConsole(space, userSpace);
      }

      // Computed from the caller's context, not from the fallback below, so an uncached build
      // without a context gets an empty defaults map.
      final Map<String, SpaceProperty> defaultSpaceProperties = calcDefaultSpaceProperties(
          context);
      // Without a caller context, the console uses a context created from the home page document.
      final ConversionContext c = context != null ? context
          : document.createContext();
      return new AttachedSpaceAdminConsole(c, this, applicationProperties,
          defaultSpaceProperties, bootstrapManager,
          administrationConsoleRequested, user, i18nService, spaceManager,
          pageManager, attachmentManager, localeManager,
          projectdocService, space, userSpace, document,
          xhtmlContentNoMetrics, labelManager, contentMarkerSupport,
          searchManager, predefinedSearchBuilder);
    }
    finally
    {
      // Removal happens after the console object exists; fetchConsole then stores the finished
      // console in the cache.
      if (hasNoopConsoleBeenCreated)
      {
        removeNoopConsoleForSpace(context, space);
      }
    }
  }

  /**
   * Logs the space key, whether a context exists, the context's space key and the raw string
   * values of the three mode-related context properties, to show why a no-op console is chosen.
   */
  private static void debugConversionContextInState(
      @Nullable final ConversionContext context, @Nullable final String spaceKey)
  {
    final boolean hasContext = context != null;
    final String contextSpaceKey = hasContext ? context.getSpaceKey() : null;
    final String contextLuceneValue = hasContext
        ? context.getPropertyAsString("de.cytetix.projectdoc.lucene.context")
        : null;
    final String contextSpaceConsoleValue = hasContext
        ? context.getPropertyAsString("de.cytetix.projectdoc.space.console")
        : null;
    final String contextAdminValue = hasContext
        ? context.getPropertyAsString("de.cytetix.projectdoc.admin.context")
        : null;
    LOG.debug(
        "Not in admin context, therefore creating Noop Space Console for "
            + "space {}: hasContext={}, contextSpaceKey={}, {}={}. {}={}. {}={}. ",
        spaceKey, hasContext, contextSpaceKey,
        "de.cytetix.projectdoc.lucene.context", contextLuceneValue,
        "de.cytetix.projectdoc.space.console",
        contextSpaceConsoleValue,
        "de.cytetix.projectdoc.admin.context",
        contextAdminValue);
  }

  /**
   * Produces fake properties only for pdf or word output: pretend-being-a set to printer,
   * render-transclusion-box set to never, and a print quirk mode. For example, output type word
   * without Scroll Office gives three entries with quirk word, and pdf under Scroll Office gives
   * quirk scroll-office. Any other output type, such as display, or a null context gives an empty
   * map.
   */
  private Map<String, SpaceProperty> calcDefaultSpaceProperties(
      @Nullable final ConversionContext context)
  {
    final Map<String, SpaceProperty> defaults = new HashMap<String, SpaceProperty>();
    if (context != null)
    {
      final String outputType = context.getOutputType();

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Context is set, output type is '{}'.", outputType);
        ScrollOfficeSupport.printScrollContextProperties(LOG, context);
      }

      final boolean isPdf = "pdf".equals(outputType);
      final boolean isWord = "word".equals(outputType);

      if (isWord || isPdf)
      {
        defaults.put("pretend-being-a",
            SpaceProperty.fake("pretend-being-a", "printer"));
        defaults.put("render-transclusion-box",
            SpaceProperty.fake("render-transclusion-box", "never"));

        final String printQuirkModeName = PrintQuirkMode.PRINT_QUIRK_MODES
            .getName();
        // Scroll Office mode takes precedence over the plain Word or PDF value for either output
        // type.
        if (ScrollOfficeSupport.isScrollOfficeMode(context))
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("  Scroll Office mode is selected.");
          }
          defaults.put(
              printQuirkModeName,
              SpaceProperty.fake(printQuirkModeName, "scroll-office"));
        }
        else if (isWord)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("  Standard Word mode is selected.");
          }
          defaults.put(
              printQuirkModeName,
              SpaceProperty.fake(printQuirkModeName, "word"));
        }
        else
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("  Standard PDF mode is selected.");
          }
          defaults.put(
              printQuirkModeName,
              SpaceProperty.fake(printQuirkModeName, "pdf"));
        }
      }
    }
    else if (LOG.isDebugEnabled())
    {
      LOG.debug("Context is not set, no defaults are provided.");
    }

    return defaults;
  }

  /**
   * Reads the authenticated user's personal space home page as a properties document. Returns null
   * when there is no personal space, or when its home page is missing, not viewable or has a blank
   * doctype. Otherwise it expands the pretend-being-a defaults into that document and wraps it,
   * with its collected property sources, in a ProjectdocSpace.
   */
  private ProjectdocSpace calcUserSpace(
      final ConversionContext conversionContext)
  {
    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    final Space userSpace = spaceManager.getPersonalSpace(user);
    if (userSpace != null)
    {
      // No entity is passed, so calcDocument tries the request-time parse first.
      final PropertiesDocument userHomePageDocument = calcDocument(conversionContext, null,
          userSpace);

      if (isValidProjectdocDocument(userHomePageDocument))
      {
        // Runs before the helper is built, so the document the helper receives already holds any
        // derived render-transclusion-box value.
        expandProperties(userHomePageDocument);

        final RequestTimeDocumentFetcher requestTimeFetcher = new RequestTimeDocumentFetcher(
            this.i18nService, this, spaceManager, pageManager,
            attachmentManager, projectdocService, fetcher.getRenderer(),
            contentMarkerSupport, xhtmlContentNoMetrics);
        final SpacePropertiesSourcesHelper helper = new SpacePropertiesSourcesHelper(
            this.applicationProperties, this.bootstrapManager, this,
            spaceManager, pageManager, xhtmlContentNoMetrics,
            projectdocService, requestTimeFetcher, userHomePageDocument, fetcher);
        // Regular space-property sources are collected for the user alone; doctype extension
        // sources also take the conversion context.
        final List<SpacePropertiesSource> spacePropertiesSources = helper
            .collectSources(this.user);
        final List<SpacePropertiesSource> spacePropertiesExtensionSources = helper
            .collectDoctypeExtensionSources(this.user, conversionContext);

        return new ProjectdocSpace(userSpace.getKey(), userHomePageDocument,
            spacePropertiesSources, spacePropertiesExtensionSources, fetcher);
      }
    }
    return null;
  }

  /**
   * A document counts only when it exists and has a non-blank doctype.
   */
  private static boolean isValidProjectdocDocument(
      final PropertiesDocument document)
  {
    return document != null
        && StringUtils.isNotBlank(document.getDoctype());
  }

  /**
   * Derives render-transclusion-box from pretend-being-a, but only when the box property is blank:
   * reader and printer give never, and writer gives always. A blank pretend-being-a or any other
   * value leaves the document unchanged. For example, pretend-being-a set to writer with no box
   * setting adds render-transclusion-box with value always.
   */
  private void expandProperties(final PropertiesDocument userHomePageDocument)
  {
    final DocumentProperty property = userHomePageDocument
        .getProperty("pretend-being-a");
    if (DocumentProperty.isBlankOriginal(property))
    {
      return;
    }
    // Values are compared after normalization, on the original value of the property.
    if ("reader".equals(property.getNormalizedOriginalValue()))
    {
      handlePretendBeingAReader(userHomePageDocument);
    }
    else if ("printer".equals(property.getNormalizedOriginalValue()))
    {
      handlePretendBeingAPrinter(userHomePageDocument);
    }
    else if ("writer".equals(property.getNormalizedOriginalValue()))
    {
      final DocumentProperty transclusionReferenceBox = userHomePageDocument
          .getProperty("render-transclusion-box");
      if (DocumentProperty.isBlankOriginal(transclusionReferenceBox))
      {
        userHomePageDocument.getProjectdocDocument().put(
            "render-transclusion-box", "always", "hide");
      }
    }
  }

  @SuppressWarnings("static-method")
  private void handlePretendBeingAPrinter(
      final PropertiesDocument userHomePageDocument)
  {
    // A printer is treated exactly like a reader.
    handlePretendBeingAReader(userHomePageDocument);
  }

  @SuppressWarnings("static-method")
  private void handlePretendBeingAReader(
      final PropertiesDocument userHomePageDocument)
  {
    final DocumentProperty transclusionReferenceBox = userHomePageDocument
        .getProperty("render-transclusion-box");
    // An explicit box setting on the home page always wins over the derived default.
    if (DocumentProperty.isBlankOriginal(transclusionReferenceBox))
    {
      userHomePageDocument.getProjectdocDocument().put(
          "render-transclusion-box", "never", "hide");
    }
  }

  /**
   * Used when a space is known but its home page yields no valid document; passes false as the
   * last argument.
   */
  private SpaceAdminConsole createNoopSpaceAdminConsole(
      @Nullable final Space space, @Nullable final ProjectdocSpace userSpace)
  {
    return new NoopSpaceAdminConsole(localeManager, space, userSpace, user,
        false);
  }

  /**
   * Used when there is no space at all.
   */
  private SpaceAdminConsole createNoopSpaceAdminConsole(
      @Nullable final ProjectdocSpace userSpace)
  {
    return createNoopSpaceAdminConsole(null, userSpace);
  }

  private SpaceAdminConsole createNoopSpaceAdminConsole(
      @Nullable final Space space)
  {
    return new NoopSpaceAdminConsole(localeManager, space, null, user, true);
  }

  /**
   * Loads a space's home page as a properties document under a space-console context. Returns null
   * when there is no home page, when view permission is denied outside Lucene runtime and
   * administration contexts, or when the resulting document has a blank doctype.
   */
  private PropertiesDocument calcDocument(
      @Nullable final ConversionContext conversionContext,
      @Nullable final ContentEntityObject currentEntity, final Space space)
  {
    final Page spaceHomePage = space.getHomePage();
    if (spaceHomePage == null)
    {
      return null;
    }

    // In Lucene runtime and administration contexts the home page is read without checking the
    // current user's view permission.
    if (!TransclusionMode.isLuceneRuntimeContext(conversionContext)
        && !AdministrationMode.isAdministrationContext(conversionContext)
        && !user.hasPermissionsToView(spaceHomePage))
    {
      return null;
    }

    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
        spaceHomePage);

    // The context used for the space console is enriched with the render
    // context of the current document being rendered, when present.
    final ConversionContext context = conversionContext != null
        ? confluenceDocument.createSpaceConsoleContext(conversionContext)
        : confluenceDocument.createSpaceConsoleContext();

    // The load context wraps the space-console context, so the fetch below sees the caller's
    // render settings when a context was given.
    final PropertiesLoadContext loadContext = PropertiesLoadContext
        .createWithContext(context);

    // This local fetcher shadows the field; the field contributes only its renderer.
    final RequestTimeDocumentFetcher fetcher = new RequestTimeDocumentFetcher(
        this.i18nService, this, spaceManager, pageManager, attachmentManager,
        projectdocService, this.fetcher.getRenderer(), contentMarkerSupport,
        xhtmlContentNoMetrics);
    final PropertiesDocument propertiesDocument;
    // If the page being rendered is a different page, the home page is fetched through
    // fetchDocument. With no entity, or when the home page itself is being rendered, it is parsed
    // at request time, and fetchDocument is used only if that parse returns null.
    if (currentEntity != null && spaceHomePage.getId() != currentEntity.getId())
    {
      propertiesDocument = fetcher.fetchDocument(confluenceDocument,
          loadContext);
    }
    else
    {
      final ProjectdocDocument projectdocDocument = fetcher
          .parseAtRequestTime(confluenceDocument, loadContext);
      if (projectdocDocument != null)
      {
        propertiesDocument = new PropertiesDocument(confluenceDocument,
            projectdocDocument);
      }
      else
      {
        propertiesDocument = fetcher.fetchDocument(confluenceDocument,
            loadContext);
      }
    }
    // The doctype check applies to both paths, so a fetched document without a doctype is also
    // rejected.
    if (isValidProjectdocDocument(propertiesDocument))
    {
      return propertiesDocument;
    }
    return null;
  }

  /**
   * True only when the property holds a Boolean true; a missing property, a non-Boolean value such
   * as the string "true", or a null context give false.
   */
  public static boolean isSpaceConsoleContext(
      @Nullable final ConversionContext conversionContext)
  {
    if (conversionContext != null)
    {
      final Object value = conversionContext
          .getProperty("de.cytetix.projectdoc.space.console");
      if (value instanceof Boolean)
      {
        return (Boolean) value;
      }
    }
    return false;
  }

  public static boolean isSpaceConsoleContextFor(
      @Nullable final ConversionContext conversionContext, final String spaceKey)
  {
    if (isSpaceConsoleContext(conversionContext))
    {
      // The context is non-null here, because isSpaceConsoleContext returns false for a null
      // context.
      final String contextSpaceKey = conversionContext.getSpaceKey();
      // A null context key or a null or differing spaceKey gives false.
      return contextSpaceKey != null && contextSpaceKey.equals(spaceKey);
    }
    return false;
  }

  /**
   * Union of Lucene runtime mode and administration mode; createConsoleFor additionally treats
   * space-console contexts as administration requests.
   */
  public static boolean isAdministrationConsole(
      @Nullable final ConversionContext conversionContext)
  {
    return TransclusionMode.isLuceneRuntimeContext(conversionContext)
        || AdministrationMode.isAdministrationContext(conversionContext);
  }

  /**
   * Same mode test as isAdministrationConsole, plus a match between the context's space key and
   * spaceKey; a null key on either side gives false.
   */
  public static boolean isAdministrationConsoleContextFor(
      @Nullable final ConversionContext conversionContext, final String spaceKey)
  {
    if (TransclusionMode.isLuceneRuntimeContext(conversionContext)
        || AdministrationMode.isAdministrationContext(conversionContext))
    {
      final String contextSpaceKey = conversionContext.getSpaceKey();
      return contextSpaceKey != null && contextSpaceKey.equals(spaceKey);
    }
    return false;
  }
}
