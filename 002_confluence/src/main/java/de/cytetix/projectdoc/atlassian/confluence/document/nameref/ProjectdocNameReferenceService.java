/*
 * Drives NameReferenceUpdater in two phases. onUpdateRequest runs when a document changes: it
 * loads the document and, unless its space is being removed, lets a new updater find the referring
 * pages, then either invalidate them or park their ids in the shared cache. onIndexFinished runs
 * after a page has been indexed: it takes that cache entry, switches to the user recorded in it,
 * waits until the search shows the page, and then refreshes every referring page that still
 * exists. The creator and fetcher are built once and shared, while a QueryBuilder and updater are
 * built for each event.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.nameref;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.DocumentUpdater;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocContentPropertySupport;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentManagementService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.events.HierarchyTracker;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.CacheRefreshConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.DocumentCacheRefreshService;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.RequestCacheProviderService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.StringFunctionCallParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUserService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The business service wired with the {@link ProjectdocNameReferenceEventListener}.
 *
 */
public class ProjectdocNameReferenceService
{
  // ********************************* Fields *********************************

  // --- constants --------------------------------------------------

  /**
   * The logger for this class.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(ProjectdocNameReferenceService.class);

  // --- members ----------------------------------------------------

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  private final UserAccessor userManager;
  private final ProjectdocDocumentService documentService;

  private final ProjectdocDocumentManagementService documentManagementService;
  private final DocumentUpdater renderer;
  private final ProjectdocDoctypeService doctypeService;
  private final ProjectdocUserService projectdocUser;

  private final XhtmlContentHandler xhtmlContent;

  private final PropertiesDocumentCreator creator;

  private final DocumentFetcher fetcher;

  private final ProjectdocNameReferencesUpdateCache cache;

  private final DocumentCacheRefreshService cacheRefreshService;

  private final RequestCacheProviderService requestCacheProviderService;

  private final I18nService i18nService;

  // ****************************** Constructors ******************************

  public ProjectdocNameReferenceService(
      final SpaceAdminCenter spaceAdminCenter,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final PageManager pageManager, final UserAccessor userManager,
      final ProjectdocDocumentService documentService,
      final DocumentUpdater renderer,
      final ProjectdocDoctypeService doctypeService,
      final SpaceManager spaceManager,
      final ProjectdocDocumentManagementService documentManagementService,
      final AttachmentManager attachmentManager,
      final XhtmlContentHandler xhtmlContent,
      final ProjectdocContentPropertySupport contentMarkerSupport,
      final ProjectdocUserService projectdocUser,
      final ProjectdocNameReferencesUpdateCache cache,
      final DocumentCacheRefreshService cacheRefreshService,
      final RequestCacheProviderService requestCacheProviderService,
      final I18nService i18nService)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.userManager = userManager;
    this.documentService = documentService;
    this.renderer = renderer;
    this.doctypeService = doctypeService;
    this.documentManagementService = documentManagementService;
    this.projectdocUser = projectdocUser;
    this.xhtmlContent = xhtmlContent;

    this.cache = cache;
    this.cacheRefreshService = cacheRefreshService;
    this.requestCacheProviderService = requestCacheProviderService;
    this.i18nService = i18nService;

    // The fetcher takes the creator as an argument, so the creator must be built first. Both live
    // as long as the service.
    this.creator = new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, projectdocUser, i18nService,
      pageManager, attachmentManager, xhtmlContent, documentService);
    this.fetcher = new DocumentFetcher(xhtmlContent, spaceAdminCenter, spaceManager, contentMarkerSupport,
      projectdocUser, searchManager, predefinedSearchBuilder, pageManager, documentService, creator);
  }

  /**
   * Does nothing if the event's document can't be fetched.
   */
  public void onUpdateRequest(final NameReferenceEvent event)
  {
    final PropertiesDocument document =
        event.fetchDocument(spaceAdminCenter, pageManager, documentService);

    if (document != null)
    {
      final String spaceKey = document.getSpaceKey();
      // Skips documents in a space that is being removed, so deleting a space sets off no
      // reference searches for its pages.
      if (HierarchyTracker.isRemovalSpaceKey(spaceKey))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Skipping Name Reference processing for space {} being deleted.", spaceKey);
        }
      }
      else
      {
        final ConversionContext conversionContext =
            document.createContext();

        // A new updater for each event, built with the localization of the user current when the
        // event is handled.
        final NameReferenceUpdater nameReferenceUpdater = //
        createNameReferenceUpdater(i18nService.createI18n());
        nameReferenceUpdater.refreshCache(document, conversionContext,
          event.getMode());
      }
    }
  }

  /**
   * Wires a property fetcher, then a path context, then a query builder, and finally the updater.
   * The I18N bean passed in reaches only the property fetcher; the updater reads its own labels
   * through projectdocUser.
   */
  private NameReferenceUpdater createNameReferenceUpdater(
      final I18NBean i18n)
  {
    final StatefulDocumentPropertyFetcher propertyFetcher =
        new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager, pageManager,
            xhtmlContent, i18n);

    final SelectedPropertyPath.PathContext pathContext =
        new SelectedPropertyPath.PathContext(documentService, propertyFetcher,
            renderer, spaceAdminCenter, spaceManager, pageManager);

    final QueryBuilder queryBuilder =
        new QueryBuilder(spaceAdminCenter, pathContext, projectdocUser,
            creator, fetcher, doctypeService, StringFunctionCallParser.create());

    final NameReferenceUpdater nameReferenceUpdater =
        new NameReferenceUpdater(spaceAdminCenter, documentService, doctypeService,
            fetcher, projectdocUser, queryBuilder, cache,
            documentManagementService);
    return nameReferenceUpdater;
  }

  /**
   * Returns after a debug log when no entry exists for the page or the entry is empty.
   */
  public void onIndexFinished(PageIndexFinishedEvent event)
  {
    final Page page = event.getPage();

    final String key =
        ProjectdocNameReferencesUpdateCache.createKey(page);
    LOG.debug("Checking Name Reference Cache with key {} ...", key);
    final ProjectdocNameReferencesUpdateCache.NameReferenceBundle bundle = //
    cache.remove(key);
    if (bundle != null && !bundle.checkEmpty())
    {
      LOG.debug("   --> Found pagesIds for key {}: {}", key, bundle);

      // Installs a request cache for this handler's thread. The finally block removes it again,
      // along with the user switch.
      final RequestThreadLocal threadLocal =
          requestCacheProviderService.installRequestCache();
      final ConfluenceUser originalUser = AuthenticatedUserThreadLocal.get();
      final String userName = bundle.getUserName();
      // If no user name was recorded, or no user has that name, the work runs as the thread's
      // current user.
      final ConfluenceUser user = userName != null //
      ? userManager.getUserByName(userName) : null;
      try
      {
        if (user != null)
        {
          AuthenticatedUserThreadLocal.set(user);
        }

        final I18NBean i18n = i18nService.createI18n();
        final NameReferenceUpdater nameReferenceUpdater =
            createNameReferenceUpdater(i18n);
        final ConversionContext conversionContext =
            CopyConversionContextHelper.createFrom(page);
        final String documentName = bundle.getDocumentName();
        // Blocks until the page can be found with the expected id, and for UPDATE the expected
        // name, or until the retries run out. The referring pages are refreshed only after this
        // point.
        nameReferenceUpdater.waitUntil(conversionContext, bundle.getMode(),
          page.getId(), documentName);

        final List<Long> ids = bundle.getPageIds();
        if (ids != null && !ids.isEmpty())
        {
          for (final Long id : ids)
          {
            LOG.debug("    Processing page ID={}", id);
            // Pages deleted in the meantime come back as null and are skipped.
            final Page p = pageManager.getPage(id.longValue());
            if (p != null)
            {
              LOG.debug("    Refreshing page {}/{}", id, p.getDisplayTitle());
              cacheRefreshService.refreshPage(CacheRefreshConfig.DEFAULT, p);
            }
          }
        }
        else
        {
          LOG.debug("No page IDs to process.");
        }
      }
      finally
      {
        if (user != null)
        {
          // The original user is restored only when the user was actually switched above.
          AuthenticatedUserThreadLocal.set(originalUser);
        }
        requestCacheProviderService.cleanupRequestCache(threadLocal);
      }
    }
    else
    {
      LOG.debug("   --> No Name Reference Cache Entry with key {}.", key);
    }
  }
}
