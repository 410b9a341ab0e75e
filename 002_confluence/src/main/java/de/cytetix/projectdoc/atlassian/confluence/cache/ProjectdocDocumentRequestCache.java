package de.cytetix.projectdoc.atlassian.confluence.cache;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache for projectdoc pages.
 */
class ProjectdocDocumentRequestCache
{
  // --- constants

  /**
   * The initial capacity of the LRU cache. It's essentially about 64k
   * document objects.
   */
  private static final int MAXIMUM_ENTRIES = 2 << 15;

  // --- members

  /**
   * Logger instance for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectdocDocumentRequestCache.class);

  /**
   * Maps the Confluence ID of a page to the cached document.
   */
  private final Map<Long, ProjectdocDocument> cache;

  // --- construction

  /**
   * Default constructor.
   */
  ProjectdocDocumentRequestCache()
  {
    this(null);
  }

  /**
   * Creates a cache. Without a controller a plain map is used, otherwise an
   * LRU cache whose evictions are decided by the controller.
   *
   * @param cacheController the controller of the cache.
   */
  ProjectdocDocumentRequestCache(final CacheController cacheController)
  {
    // With a null controller the map is a HashMap that never evicts; with a controller, eviction
    // depends only on what the controller returns for each insertion.
    this.cache = cacheController == null ? new HashMap<Long, ProjectdocDocument>() : new LruCache(cacheController);
  }

  // --- business

  /**
   * Copies the entries not accessed locally to the given caches. Entries that
   * cannot be resolved anymore are invalidated in the given caches.
   *
   * @param confluenceCache the confluence cache for put back.
   * @param requestCache the request cache to copy the entries to.
   * @param localDocuments the documents that are currently being accessed from
   *     the thread local cache and are therefore skipped.
   */
  void moveTo(@Nullable
  final AbstractProjectdocDocumentConfluenceCache confluenceCache,
      final ProjectdocDocumentRequestCache requestCache,
      final Collection<Long> localDocuments)
  {
    // Iterates a copy of the key set while calling get(); for an access-ordered LruCache, get()
    // reorders entries, so the loop must not iterate the live key set.
    for (final Long documentId : new ArrayList<Long>(cache.keySet()))
    {
      // Documents in use by the current thread stay put and are neither copied nor invalidated in
      // the targets.
      if (localDocuments.contains(documentId))
      {
        continue;
      }

      // Goes through get() rather than cache.get() so that a failing lookup removes the entry and
      // counts as unresolved below.
      final ProjectdocDocument document = get(documentId);
      if (document != null)
      {
        if (confluenceCache != null)
        {
          confluenceCache.put(documentId, document);
        }
        requestCache.put(documentId, document);
      }
      else
      {
        // A null document means the entry could not be read, so the targets drop their copies
        // rather than keep stale ones.
        if (confluenceCache != null)
        {
          confluenceCache.invalidateCache(documentId);
        }
        requestCache.invalidateCache(documentId);
      }
    }
  }

  /**
   * Puts a document to the cache.
   *
   * @param id the ID, i.e. the confluence ID of the page.
   * @param document the document to be cached.
   */
  void put(final long id, final ProjectdocDocument document)
  {
    cache.put(id, document);
  }

  /**
   * Retrieves a document from the cache.
   *
   * @param id the ID, i.e. the confluence ID of the page.
   * @return the cached document or {@code null} if non-existent.
   */
  @CheckForNull
  ProjectdocDocument get(final long id)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("get\n" + this);
    }

    try
    {
      // A lookup may throw a RuntimeException; the entry is then dropped and treated as absent, so
      // callers only ever see null for it.
      final ProjectdocDocument document = cache.get(id);
      return document;
    }
    catch (final RuntimeException e)
    {
      cache.remove(id);
      return null;
    }
  }

  /**
   * Removes the document from the cache.
   *
   * @param id the ID, i.e. the confluence ID of the page.
   */
  void invalidateCache(final long id)
  {
    cache.remove(id);
  }

  /**
   * Clears the cache.
   */
  void clear()
  {
    cache.clear();
  }

  public boolean isEmpty()
  {
    return cache.isEmpty();
  }

  public void log(final StringBuilder buffer)
  {
    for (final ProjectdocDocument document : cache.values())
    {
      buffer.append(document).append("\n\n");
    }
  }

  public void logEntries(final StringBuilder buffer)
  {
    buffer.append(this);
  }

  public void logCount(final StringBuilder buffer)
  {
    buffer.append(cache.values().size());
  }

  // --- object basics

  @Override
  public String toString()
  {
    final Set<Long> entries = cache.keySet();
    return entries.size() + ": " + entries;
  }

  // --- inner class ---------------------------------------------------------
  public static interface CacheController
  {
    boolean removeEldestEntry(final Map.Entry<Long, ProjectdocDocument> eldest,
        int size);
  }

  // --- inner class ---------------------------------------------------------
  private static final class LruCache
      extends LinkedHashMap<Long, ProjectdocDocument>
  {
    private final CacheController cacheController;

    private LruCache(final CacheController cacheController)
    {
      // Passing true makes iteration order follow access order, so the eldest entry is the least
      // recently used one; 2 << 15 is 65536.
      super(MAXIMUM_ENTRIES, 0.75f, true);
      this.cacheController = cacheController;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean removeEldestEntry(
        final Map.Entry eldest)
    {
      // Called by LinkedHashMap after each insertion with the current size; returning true removes
      // the least recently used entry.
      return cacheController.removeEldestEntry(eldest, size());
    }
  }
}
