/*
 * Walks forward from a changed document along its DocumentPropertyRefs and collects the ids of
 * referenced documents that themselves cite one of the diff's changed refs. Each such document is
 * added to the request cache in future mode and its page is reindexed. The walk then continues
 * from that document, and a set of traversed ids stops cycles. The request cache is captured at
 * construction; without it, visit logs a warning and returns an empty list.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff.Change;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff.Ref;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Propagates an update to the Projectdoc documents that use a modified document.
 */
class DocumentUpdatePropagatorForward
{
  // --- members --------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(DocumentUpdatePropagatorForward.class);

  /**
   * The services injected as dependencies.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  private final PageManager pageManager;

  private final ProjectdocDocumentService projectdocDocumentService;

  private final DocumentUpdater services;

  /**
   * Taken from the constructing thread's request context at construction. Every later cache use
   * relies on it being non-null, which both visit methods check.
   */
  @Nullable
  private final ProjectdocDocumentCache cache;

  // --- construction ---------------------------------------------------------

  /**
   * Initializes the visitor with services and options.
   *
   * @param spaceAdminCenter the access to the space parameter objects.
   * @param pageManager the manager to access Confluence pages.
   * @param projectdocDocumentService the service to calculate Projectdoc
   *          document instances.
   * @param services references to other services.
   */
  DocumentUpdatePropagatorForward(final SpaceAdminCenter spaceAdminCenter,
      final PageManager pageManager,
      final ProjectdocDocumentService projectdocDocumentService,
      final DocumentUpdater services)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.pageManager = pageManager;
    this.projectdocDocumentService = projectdocDocumentService;
    this.services = services;
    this.cache = RequestThreadLocal.getCache();
  }

  // --- operations -----------------------------------------------------------

  private static final class ReferenceDetector
  {
    /**
     * Holds both the old and the new ref of each change; a document needs an update if it cites
     * any of them.
     */
    private final Set<String> matches = new HashSet<String>();

    /**
     * Ids already considered, shared by the whole recursive walk through the one detector.
     */
    private final Set<Long> traversed = new HashSet<Long>();

    private ReferenceDetector(final List<Change> changes)
    {
      for (final Change change : changes)
      {
        matches.add(change.getRef());
        matches.add(change.getNewRef());
      }
    }

    private boolean match(final String ref)
    {
      return matches.contains(ref);
    }

    /**
     * Splits the document's own DocumentPropertyRefs value at commas and returns true at the first
     * entry that equals a changed ref. A blank property counts as no reference.
     */
    private boolean hasReference(final ProjectdocDocument document)
    {
      final DocumentProperty refsProperty =
          document.getProperty("DocumentPropertyRefs");
      if (!DocumentProperty.isBlankOriginal(refsProperty))
      {
        final String values = refsProperty.getNormalizedOriginalValue();
        for (final String ref : Utils.splitByComma(values))
        {
          if (match(ref))
          {
            return true;
          }
        }
      }

      return false;
    }

    /**
     * Adding the id is itself the marking, so the first call for an id returns false and every
     * later call returns true.
     */
    private boolean isAlreadyTraversed(final Long documentId)
    {
      return !traversed.add(documentId);
    }
  }

  /**
   * Updates the document with diffs.
   *
   * @param document the document to trigger the analysis.
   * @param diff the diff describing the difference between an old/new version
   *          that might be related to other pages.
   * @return the identifiers of the documents that require an update.
   */
  List<Long> visit(final ProjectdocDocument document, final Diff diff)
  {
    // Stays empty when there is no cache or the diff has no differences.
    final List<Long> requiredUpdates = new ArrayList<Long>();

    if (cache != null)
    {
      if (diff.hasDifferences())
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Found diffs in " + diff);
        }

        final ReferenceDetector detector = new ReferenceDetector(diff.getChanges());
        visit(document, requiredUpdates, detector);
      }
      else
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Found no diffs in " + diff);
        }
      }
    }
    else
    {
      LOG.warn(
          "No cache found in context to propagate updates for document {}. Skipping.",
          document.getConfluenceDocumentId());
    }

    return requiredUpdates;
  }

  /**
   * Recurses depth-first. The traversed check comes first in the condition, so a document is
   * marked even when it is then rejected for being null or citing no changed ref, and it is not
   * checked again in this walk.
   */
  private void visit(final ProjectdocDocument document,
      final List<Long> requiredUpdates, final ReferenceDetector detector)
  {
    if (cache == null)
    {
      LOG.warn(
          "No cache found in context to propagate updates for document {}. Skipping.",
          document.getConfluenceDocumentId());
      return;
    }

    final DocumentProperty refsProperty =
        document.getProperty("DocumentPropertyRefs");

    if (!DocumentProperty.isBlankOriginal(refsProperty))
    {
      for (final PropertiesDocument ref : readRefs(refsProperty))
      {
        final long documentId = ref.getDocumentId();
        final ProjectdocDocument pdRef = ref.getProjectdocDocument();
        if (!detector.isAlreadyTraversed(documentId) && pdRef != null
            && detector.hasReference(pdRef))
        {
          requiredUpdates.add(Long.valueOf(documentId));

          // Future mode is on only for the add and the reindex, and the previous flag is restored
          // exactly, even when reindexing throws.
          final boolean oldUseFutureRequestCache = cache.isFutureRequestCacheInUse();
          try
          {
            cache.useFutureRequestCache(true);

            cache.add(pdRef);

            final Page page = ref.getConfluenceDocument().getPage();
            if (page != null)
            {
              services.reIndex(page);
            }
          }
          finally
          {
            cache.useFutureRequestCache(oldUseFutureRequestCache);
          }

          // Continues from the referenced document with the same result list and detector.
          visit(pdRef, requiredUpdates, detector);
        }
      }
    }
  }

  // --- business methods -----------------------------------------------------

  private List<PropertiesDocument> readRefs(final DocumentProperty refsProperty)
  {
    // Loads each referenced page by the space key and page title of its parsed ref; the property
    // part selects nothing. Refs that Diff.parseRef cannot parse are logged and skipped.
    final String values = refsProperty.getNormalizedOriginalValue();
    final String[] valuesArray = Utils.splitByComma(values);

    final List<PropertiesDocument> documents = new ArrayList<PropertiesDocument>(valuesArray.length);

    for (final String refString : valuesArray)
    {
      final Ref ref = Diff.parseRef(refString);
      if (ref != null)
      {
        final Page page =
            pageManager.getPage(ref.getSpaceKey(), ref.getPageTitle());

        final ConfluenceDocument confluenceDocument =
            new PageConfluenceDocument(page);
        final ConversionContext conversionContext =
            confluenceDocument.createContext();

        final PropertiesLoadContext loadContext =
            PropertiesLoadContext.createWithContext(conversionContext);

        final ProjectdocDocument document =
            getDocumentUsingFutureCache(confluenceDocument, loadContext);

        final PropertiesDocument propertiesDocument =
            new PropertiesDocument(confluenceDocument, document);
        documents.add(propertiesDocument);
      }
      else
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn("Cannot parse reference '{}'. "
              + "Expected Format is 'SPACE_KEY.PAGE_TITLE:PROPERTY_NAME'",
              refString);
        }
      }
    }

    return documents;
  }

  /**
   * Needs a non-null cache, which holds on the visit path. It loads through the document service
   * instead of recalculating, and turns the flag off afterwards only if it was off before.
   */
  private ProjectdocDocument getDocumentUsingFutureCache(
      final ConfluenceDocument oldConfluenceDocument,
      final PropertiesLoadContext loadContext)
  {
    final boolean oldUseFutureRequestCache = cache.isFutureRequestCacheInUse();
    try
    {
      cache.useFutureRequestCache(true);
      final ProjectdocDocument newDocument =
          projectdocDocumentService.getDocumentFor(spaceAdminCenter,
              oldConfluenceDocument, loadContext);

      return newDocument;
    }
    finally
    {
      if (!oldUseFutureRequestCache)
      {
        cache.useFutureRequestCache(false);
      }
    }
  }
}
