/*
 * Turns Confluence pages into RenderingPropertiesDocument instances and looks up name references.
 * Each fetch wraps the page in a PageConfluenceDocument and asks the ProjectdocDocumentService for
 * its projectdoc document under a PropertiesLoadContext. If one exists, it is bound with an
 * I18NBean, a conversion context, the renderer and the document service; otherwise the fetch
 * returns null. The overloads differ only in where the I18NBean and the contexts come from, and
 * they funnel into two worker methods. Name reference lookups merge results from a per-request
 * cache with those from the NameRefService.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererService;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nServiceBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRef;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefQuery;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefService;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Default implementation to access ProjectDoc documents.
 */
public class DefaultProjectdocPropertiesDocumentService
    implements ProjectdocPropertiesDocumentService
{
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * This holds the ProjectdocDocumentService, which loads documents here and is also handed on to
   * each RenderingPropertiesDocument.
   */
  private final ProjectdocDocumentService projectdocDocumentManager;

  private final FragmentRendererService rendererService;

  private final I18nService i18nService;

  private final NameRefService nameRefService;

  public DefaultProjectdocPropertiesDocumentService(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService projectdocDocumentService,
      final FragmentRendererService rendererService, final I18nService i18nService,
      final NameRefService nameRefService)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.projectdocDocumentManager = projectdocDocumentService;
    this.rendererService = rendererService;
    this.i18nService = i18nService;
    this.nameRefService = nameRefService;
  }

  @Override
  @Nullable
  public RenderingPropertiesDocument fetchProjectdocDocument(final Page page)
  {
    // Wraps the I18nService in an I18nServiceBean, whereas the load-context overload asks the
    // service to create an I18NBean.
    final I18NBean i18n = new I18nServiceBean(i18nService);
    return fetchProjectdocDocument(i18n, page);
  }

  @Override
  @Nullable
  public RenderingPropertiesDocument fetchProjectdocDocument(final I18NBean i18n,
      final Page page)
  {
    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(page);
    // The conversion context comes from the page itself, and that one context is used both to load
    // the properties and to render the result.
    final ConversionContext conversionContext = confluenceDocument.createContext();
    final PropertiesLoadContext loadContext = PropertiesLoadContext
        .createWithContext(conversionContext);
    final ProjectdocDocument projectdocDocument = projectdocDocumentManager
        .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);

    if (projectdocDocument != null)
    {
      return RenderingPropertiesDocument.create(spaceAdminCenter, i18n,
          confluenceDocument, projectdocDocument, conversionContext, rendererService,
          projectdocDocumentManager);
    }

    return null;
  }

  @Override
  @Nullable
  public RenderingPropertiesDocument fetchProjectdocDocument(final Page page,
      final PropertiesLoadContext loadContext)
  {
    final I18NBean i18n = i18nService.createI18n();
    return fetchProjectdocDocument(i18n, page, loadContext);
  }

  @Override
  @Nullable
  public RenderingPropertiesDocument fetchProjectdocDocument(
      final ConversionContext conversionContext, final Page page)
  {
    final I18NBean i18n = new I18nServiceBean(i18nService);
    // The caller's rendering context becomes the base context of the load context, which the
    // worker method below requires.
    final PropertiesLoadContext loadContext = PropertiesLoadContext
        .createWithContext(conversionContext);

    return fetchProjectdocDocument(i18n, page, loadContext);
  }

  @Override
  @Nullable
  public RenderingPropertiesDocument fetchProjectdocDocument(final I18NBean i18n,
      final Page page, final PropertiesLoadContext loadContext)
  {
    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(page);

    final ProjectdocDocument projectdocDocument = projectdocDocumentManager
        .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);

    if (projectdocDocument != null)
    {
      // A document is returned only when the load context carries a base context. Without one the
      // method returns null even though a document was found, since the page's rendering context
      // is created from the load context.
      final ConversionContext baseContext = loadContext.getBaseContext();
      if (baseContext != null)
      {
        final ConversionContext conversionContext = loadContext
            .createContextFor(page, true);

        return RenderingPropertiesDocument.create(spaceAdminCenter, i18n,
            confluenceDocument, projectdocDocument, conversionContext,
            rendererService, projectdocDocumentManager);
      }
    }

    return null;
  }

  @Override
  public List<NameRef> findNameReferences(final NameRefQuery query)
  {
    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    // When a future-request cache is active, the cached references come first and database
    // references are appended after filtering, so a document appears in its cached state rather
    // than a stored or deleted one. This needs the list from findNameRefs to be modifiable.
    if (cache != null && cache.isFutureRequestCacheInUse())
    {
      final List<NameRef> nameRefs = cache.findNameRefs(query);
      final List<NameRef> dbNameRefs = nameRefService.find(query);
      // Example: if the database returns refs for documents 7 and 9 and 7 is held in the future
      // cache, only 9 is appended.
      filterDocumentsInFutureCache(cache, dbNameRefs);
      nameRefs.addAll(dbNameRefs);

      return nameRefs;
    }

    return nameRefService.find(query);
  }

  /**
   * Removes entries in place through the iterator, so the list must support removal. A reference
   * is dropped when its document is in the future cache or marked deleted there.
   */
  private void filterDocumentsInFutureCache(final ProjectdocDocumentCache cache,
      final List<NameRef> nameRefs)
  {
    final Iterator<NameRef> i = nameRefs.iterator();
    while (i.hasNext())
    {
      final NameRef nameRef = i.next();
      final long documentId = nameRef.getDocumentId();
      if (cache.isInFutureCache(documentId) || cache.isDeleted(documentId))
      {
        i.remove();
      }
    }
  }
}
