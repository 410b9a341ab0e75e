/*
 * Turns each kind of handle a caller may hold (a ConfluenceDocument, a Page, a PropertiesDocument,
 * a page ID or a list of page IDs) into a ProjectdocDocument and a PropertiesLoadContext. The load
 * context is built from the Confluence document's own conversion context. Every path that finds a
 * document then calls documentStore.invalidate and afterwards evicts the document's ID from
 * RequestThreadLocal. The overloads differ only in the version and rewrite flag they pass on. When
 * the lookup through the given ProjectdocDocumentService returns null, nothing is invalidated and
 * a debug message is logged. The three status queries at the end pass straight through to the
 * store.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Transactional
public class ProjectdocDocumentManagement implements
    ProjectdocDocumentManagementService
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectdocDocumentManagement.class);

  /**
   * Receives every invalidate and status call; this class keeps no persistence state of its own.
   */
  private final ProjectdocDocumentStore documentStore;

  /**
   * Used only by the ID-based overload, to turn a page ID back into a Page.
   */
  private final PageManager pageManager;

  // ****************************** Initializer *******************************

  public ProjectdocDocumentManagement(
      final ProjectdocDocumentStore documentStore,
      final PageManager pageManager)
  {
    this.documentStore = documentStore;
    this.pageManager = pageManager;
  }

  // ********************************** Code **********************************

  @Override
  public void invalidateDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceDocument confluenceDocument)
  {
    // The load context is derived from the document's own conversion context, so callers without a
    // context can still reach the four-argument overload.
    final ConversionContext conversionContext =
        confluenceDocument.createContext();
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    invalidateDocument(spaceAdminCenter, documentService, confluenceDocument,
        loadContext);
  }

  @Override
  public void invalidateDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext)
  {
    // The ID is read up front because it is needed both for logging and for the cache eviction
    // after the store call.
    final long documentId = confluenceDocument.getId();
    if (LOG.isTraceEnabled())
    {
      LOG.trace(
          "Starting to invalidate document with ID {} and no version ...",
          documentId);
    }

    // A null result means the page has no projectdoc document stored; in that case neither the
    // store nor the request cache is touched.
    final ProjectdocDocument document =
        documentService.getDocumentFor(spaceAdminCenter, confluenceDocument,
            loadContext);
    if (document != null)
    {
      // No version is known on this path, so -1 is passed together with forceNoRewrite false; how
      // the store interprets -1 is decided in ProjectdocDocumentStore.
      final int currentVersion = -1;
      final boolean forceNoRewrite = false;
      documentStore.invalidate(currentVersion, forceNoRewrite,
          spaceAdminCenter, documentService, document, confluenceDocument,
          loadContext);

      // The cache entry is evicted only after the store call, keyed by the Confluence ID.
      RequestThreadLocal.invalidateCache(documentId);
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "Cannot invalidate document with ID {} since it cannot be found as a projectdoc document in AO.",
            documentId);
      }
    }
  }

  @Override
  public void invalidateDocument(final int versionId,
      final boolean forceNoRewrite, final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocument document,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext)
  {
    // A null document makes this a silent no-op; the PropertiesDocument overload relies on this,
    // because it passes getProjectdocDocument() without checking it.
    if (document != null)
    {
      // Here the ID comes from the projectdoc document, not from confluenceDocument as in the
      // other overloads.
      final long documentId = document.getConfluenceDocumentId();

      if (LOG.isTraceEnabled())
      {
        LOG.trace(
            "Starting to invalidate document with ID {} and version {} ...",
            documentId, versionId);
      }

      documentStore.invalidate(versionId, forceNoRewrite, spaceAdminCenter,
          documentService, document, confluenceDocument, loadContext);

      RequestThreadLocal.invalidateCache(documentId);
    }
  }

  @Override
  public void invalidateDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService, final Page page)
  {
    // The page is wrapped so the same lookup can be used; its real version and forceNoRewrite true
    // are then handed on.
    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
        page);
    final ConversionContext conversionContext =
        confluenceDocument.createContext();
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);

    final ProjectdocDocument document =
        documentService.getDocumentFor(spaceAdminCenter, confluenceDocument,
            loadContext);
    if (document != null)
    {
      final int currentVersion = page.getVersion();
      final boolean forceNoRewrite = true;
      invalidateDocument(currentVersion, forceNoRewrite, spaceAdminCenter,
          documentService, document, confluenceDocument, loadContext);
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "Cannot invalidate document with ID {} since it cannot be found as a projectdoc document in AO.",
            page.getId());
      }
    }
  }

  @Override
  public void invalidateDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PropertiesDocument document)
  {
    // No lookup through documentService happens here; the projectdoc document already carried by
    // the PropertiesDocument is used, together with its Confluence document's version.
    final ConfluenceDocument confluenceDocument =
        document.getConfluenceDocument();
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(confluenceDocument
            .createContext());
    final int currentVersion = confluenceDocument.getVersion();
    final boolean forceNoRewrite = false;
    invalidateDocument(currentVersion, forceNoRewrite, spaceAdminCenter,
        documentService, document.getProjectdocDocument(), confluenceDocument,
        loadContext);
  }

  @Override
  public void invalidateDocument(final boolean forceNoRewrite,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService, final long documentId)
  {
    // An ID with no page is skipped without any log message, unlike the case of a page that has no
    // projectdoc document.
    final Page page = pageManager.getPage(documentId);
    if (page != null)
    {
      ConfluenceDocument confluenceDocument =
          new PageConfluenceDocument(page);
      final ConversionContext conversionContext =
          confluenceDocument.createContext();
      final PropertiesLoadContext loadContext =
          PropertiesLoadContext.createWithContext(conversionContext);

      final ProjectdocDocument document =
          documentService.getDocumentFor(spaceAdminCenter, confluenceDocument,
              loadContext);
      if (document != null)
      {
        // A fixed version of 0 is passed whatever the page's actual version is; only
        // forceNoRewrite comes from the caller.
        final int currentVersion = 0;
        invalidateDocument(currentVersion, forceNoRewrite, spaceAdminCenter,
            documentService, document, confluenceDocument, loadContext);
      }
      else
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "Cannot invalidate document with ID {} since it cannot be found as a projectdoc document in AO.",
              documentId);
        }
      }
    }
  }

  @Override
  public void invalidateDocuments(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final List<Long> documentIds)
  {
    // Each ID is handled independently with forceNoRewrite false; an empty list does nothing, and
    // a null list or null element fails with a NullPointerException.
    for (final Long documentId : documentIds)
    {
      invalidateDocument(false, spaceAdminCenter, documentService,
          documentId.longValue());
    }
  }

  /**
   * This and the two queries below add no lookup or caching of their own.
   */
  @Override
  public boolean isValidAndCurrent(final long documentId, final int versionId)
  {
    return documentStore.isValidAndCurrent(documentId, versionId);
  }

  @Override
  public boolean isCurrent(final long documentId, final int versionId)
  {
    return documentStore.isCurrent(documentId, versionId);
  }

  @Override
  public DocumentPersistenceStatus fetchPersistenceStatus(
      final long documentId, final int versionId)
  {
    return documentStore.fetchPersistenceStatus(documentId, versionId);
  }
}
