/*
 * Assembles the shared document-search machinery for finder subclasses from a single
 * CoreMacroServices bundle and the requesting user. The constructor pulls Confluence and
 * projectdoc services out of core, then builds a PropertiesDocumentCreator, a DocumentFetcher that
 * uses it, and a QueryBuilder that uses both. Subclasses then turn parameter maps into queries
 * with queryBuilder and run them with fetcher. The protected final fields are set only here, and
 * the three built objects are bound to the user given at construction.
 */
package de.cytetix.projectdoc.atlassian.confluence.service.finder;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nUserBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * Common services to find documents.
 */
public abstract class AbstractFinderService
{
  // ********************************* Fields *********************************

  /**
   * The user for which the documents are to be searched.
   */
  protected final ProjectdocUser user;

  /**
   * The access class to fetch documents.
   */
  protected final DocumentFetcher fetcher;

  /**
   * Builds the queries to run.
   */
  protected final QueryBuilder queryBuilder;

  /**
   * Service to fetch spaces.
   */
  protected final SpaceManager spaceManager;

  /**
   * Re-used page manager from Confluence.
   */
  protected final PageManager pageManager;

  /**
   * To create documents from search results.
   */
  protected final PropertiesDocumentCreator creator;

  // ***************************** Initialization *****************************

  protected AbstractFinderService(final CoreMacroServices core,
      final ProjectdocUser user, final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService)
  {
    // Each service is read from core once into a local, because several of the objects built below
    // take the same instances.
    final I18nService i18nService = core.getI18nService();
    final SpaceAdminCenter spaceAdminCenter = core.getSpaceAdminCenter();
    this.spaceManager = core.getSpaceManager();
    this.pageManager = core.getPageManager();
    final ProjectdocDocumentService storeService = core.getStoreService();
    final ProjectdocMarkerSupport contentMarkerSupport =
        core.getContentMarkerSupport();
    final XhtmlContentHandler xhtmlContentNoMetrics =
        core.getXhtmlContentService();
    final AttachmentManager attachmentManager = core.getAttachmentManager();

    // The creator is built before the fetcher and the query builder, since both receive this same
    // instance.
    this.user = user;
    this.creator = new PropertiesDocumentCreator(spaceAdminCenter, spaceManager,
        user, i18nService, pageManager, attachmentManager,
        xhtmlContentNoMetrics, storeService);

    // This must follow the creator assignment, because it takes the creator. The single fetcher
    // built here is also handed to the path context and the query builder below, so all of them
    // search with one user and one search manager.
    this.fetcher = new DocumentFetcher(xhtmlContentNoMetrics, spaceAdminCenter,
        spaceManager, contentMarkerSupport, user, searchManager,
        predefinedSearchBuilder, pageManager, storeService, creator);

    // A user-bound I18NBean lets the property fetcher resolve localized texts in the requesting
    // user's language rather than a default locale.
    final I18NBean i18n = new I18nUserBean(user);
    final StatefulDocumentPropertyFetcher propertyFetcher =
        new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContentNoMetrics, i18n);

    // The path context bundles the store service, property fetcher and fetcher. It is passed only
    // to the query builder, where it serves as the context for selected property paths.
    final SelectedPropertyPath.PathContext pathContext =
        new SelectedPropertyPath.PathContext(storeService, propertyFetcher,
            fetcher, spaceAdminCenter, spaceManager, pageManager);
    // Built last because it depends on every object above. It takes a function-call parser newly
    // created by core, and shares the same creator and fetcher the subclass uses to run its
    // queries.
    this.queryBuilder = new QueryBuilder(spaceAdminCenter, pathContext, user,
        creator, fetcher, doctypeService, core.createFunctionCallParser());
  }
}
