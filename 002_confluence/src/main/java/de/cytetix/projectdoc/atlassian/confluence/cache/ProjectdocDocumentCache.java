/*
 * Puts a request cache and a separate future request cache in front of an optional shared global
 * cache. It also keeps a name reference index of the documents added while the future cache is in
 * use. Flags set by callers decide which local cache add, get and invalidateCache work on, and
 * whether writes and removals also reach the global cache. Ids marked local, a detached global
 * cache or a non-empty future cache keep the global cache out. publishRequestCaches hands future
 * entries over through moveTo. clean resets every set and flag to its state after construction.
 */
package de.cytetix.projectdoc.atlassian.confluence.cache;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.InMemoryNameRefCache;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRef;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefCache;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefQuery;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.SystemResource;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache for ProjectDoc documents.
 */
public class ProjectdocDocumentCache {
  public static final String KEY = ProjectdocDocumentCache.class.getName();

  /**
   * Name of the system property that bounds the request cache size; LruCacheController reads it
   * when this cache is constructed.
   */
  private static final String REQUEST_CACHE_SIZE = SystemResource
      .createSystemPropertyName("cache.requestCacheSize");

  private static final Logger LOG = LoggerFactory
      .getLogger(ProjectdocDocumentCache.class);

  private final ProjectdocDocumentRequestCache requestCache;
  private final ProjectdocDocumentRequestCache futureRequestCache;
  /**
   * Holds NameRefs only for documents added while the future cache is in use; findNameRefs
   * searches nothing else.
   */
  private final NameRefCache futureNameRefCache = InMemoryNameRefCache.create();

  /**
   * Ids kept away from the global cache for both reads and writes; addLocalDocumentId also drops
   * the id from the active local cache.
   */
  private final Set<Long> localDocumentIds = new HashSet<Long>();
  /**
   * Filled by addDeleted and read only by isDeleted; clean empties it.
   */
  private final Set<Long> deletedDocumentIds = new HashSet<Long>();

  @Nullable
  private final AbstractProjectdocDocumentConfluenceCache globalCache;
  private final String implementationName;

  private boolean useFutureRequestCache;
  /**
   * Three states: TRUE lets the future path write through to the global cache, FALSE (the default)
   * lets the request path do so, and null lets neither.
   */
  private Boolean futureCacheWritesToGlobalCache = Boolean.FALSE;
  /**
   * When set, global reads and removals still happen on a path whose flag allows global writes; on
   * other paths the global cache is skipped.
   */
  private boolean detachedGlobalCache;
  /**
   * Blocks writes to the global cache while still allowing reads and removals.
   */
  private boolean keepRequestCacheLocal;

  /**
   * These two markers are only stored and returned here; clean resets both.
   */
  private boolean occupiedByAsyncEvent;
  private boolean occupiedByHierarchyEvent;

  /**
   * Lets the request cache drop its eldest entry once it grows past the size from the system
   * property. This happens only while a global cache exists and the future cache is off.
   */
  private final class LruCacheController
      implements ProjectdocDocumentRequestCache.CacheController {
    private final Integer maxCacheSize;

    private LruCacheController() {
      // Integer.getInteger yields null when the property is unset or not a valid integer, and a
      // null maxCacheSize turns eviction off.
      this(Integer.getInteger(REQUEST_CACHE_SIZE));
    }

    private LruCacheController(final Integer maxCacheSize) {
      this.maxCacheSize = maxCacheSize;
    }

    @Override
    public boolean removeEldestEntry(
        final Map.Entry<Long, ProjectdocDocument> eldest, final int cacheSize) {
      // For example, with the property at 500 this returns true for a size of 501. With the
      // property unset it always returns false, and the request cache grows without bound.
      return maxCacheSize != null && globalCache != null
          && !useFutureRequestCache && cacheSize > maxCacheSize;
    }
  }

  public ProjectdocDocumentCache(
      @Nullable final AbstractProjectdocDocumentConfluenceCache globalCache) {
    final ProjectdocDocumentRequestCache.CacheController cacheController = new LruCacheController();

    this.requestCache = new ProjectdocDocumentRequestCache(cacheController);
    this.futureRequestCache = new ProjectdocDocumentRequestCache();

    this.globalCache = globalCache;
    // Null marks request-only operation, and toString prints it as the implementation name.
    this.implementationName = globalCache != null
        ? globalCache.getClass().getName()
        : null;

    if (implementationName == null) {
      LOG.debug(
          "NOTE: Using request only cache without access to the global cache.");
    }
  }

  /**
   * The id is marked before invalidating, so invalidateCache treats it as local. It clears the id
   * from the active local cache but never from the global cache.
   */
  public void addLocalDocumentId(final Long documentId) {
    localDocumentIds.add(documentId);
    invalidateCache(documentId);
  }

  public boolean isLocalDocumentId(final Long documentId) {
    return localDocumentIds.contains(documentId);
  }

  public boolean isDeleted(final long documentId) {
    return deletedDocumentIds.contains(documentId);
  }

  public void addDeleted(final long documentId) {
    deletedDocumentIds.add(documentId);
  }

  /**
   * Unmarking neither restores nor removes any cached copy.
   */
  public void removeLocalDocumentId(final Long documentId) {
    localDocumentIds.remove(documentId);
  }

  public void setLocal(final boolean keepRequestCacheLocal) {
    this.keepRequestCacheLocal = keepRequestCacheLocal;
  }

  public boolean isLocal() {
    return this.keepRequestCacheLocal;
  }

  public void useFutureRequestCache(final boolean useFutureRequestCache) {
    this.useFutureRequestCache = useFutureRequestCache;
  }

  public boolean isFutureRequestCacheInUse() {
    return useFutureRequestCache;
  }

  public void futureCacheWritesToGlobalCache(
      final Boolean futureCacheWritesToGlobalCache) {
    this.futureCacheWritesToGlobalCache = futureCacheWritesToGlobalCache;
  }

  public void clearFutureCache() {
    futureRequestCache.clear();
    futureNameRefCache.clear();
  }

  public boolean isInFutureCache(final long documentId) {
    return futureRequestCache.get(documentId) != null;
  }

  /**
   * Null yields false here and in doesPastCacheWriteToGlobalCache, so neither path writes through.
   */
  public boolean doesFutureCacheWriteToGlobalCache() {
    return futureCacheWritesToGlobalCache != null
        && futureCacheWritesToGlobalCache.booleanValue();
  }

  public boolean doesPastCacheWriteToGlobalCache() {
    return futureCacheWritesToGlobalCache != null
        && !futureCacheWritesToGlobalCache.booleanValue();
  }

  public void detachGlobalCache() {
    this.detachedGlobalCache = true;
  }

  public void attachGlobalCache() {
    this.detachedGlobalCache = false;
  }

  /**
   * Stores the document in the cache for the active phase. It also writes through to the global
   * cache when the three-state flag selects that phase and isGlobalCacheToUseForWrite agrees.
   */
  public void add(final ProjectdocDocument document) {
    final long id = document.getConfluenceDocumentId();

    if (LOG.isDebugEnabled()) {
      LOG.debug("Storing '" + document.getConfluenceDocumentId()
          + "' to request cache.");

      if (LOG.isTraceEnabled()) {
        LOG.trace("'\t trace:" + LoggingUtils.getCytetixStackTrace());
      }
    }

    if (useFutureRequestCache) {
      if (doesFutureCacheWriteToGlobalCache()) {
        // The global write also needs the future cache to be empty at this moment, which is
        // checked before the put below adds this document to it.
        putToGlobalCache(document, id, doesFutureCacheWriteToGlobalCache());
      }

      futureRequestCache.put(id, document);
      // Only documents added in the future phase feed the name reference index.
      futureNameRefCache.addNameRef(NameRef.from(document));
    } else {
      if (doesPastCacheWriteToGlobalCache()) {
        putToGlobalCache(document, id, doesPastCacheWriteToGlobalCache());
      }
      requestCache.put(id, document);
    }
  }

  private void putToGlobalCache(final ProjectdocDocument document,
      final long id, final boolean allowWritingToGlobalCache) {
    if (isGlobalCacheToUseForWrite(id, allowWritingToGlobalCache)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Storing '" + document.getConfluenceDocumentId()
            + "' to global cache.");
      }

      globalCache.put(id, document);
    }
  }

  /**
   * Global access needs four things: the cache is attached (or this path may write), a global
   * cache exists, the future cache is empty, and the id is not local. For example, if the cache is
   * detached and the flag is TRUE, a request-path read gets false.
   */
  private boolean isGlobalCacheToUseForRead(final long documentId,
      final boolean allowWritingToGlobalCache) {
    return (!detachedGlobalCache || allowWritingToGlobalCache)
        && globalCache != null && futureRequestCache.isEmpty()
        && !localDocumentIds.contains(documentId);
  }

  /**
   * A write additionally needs keepRequestCacheLocal to be off.
   */
  private boolean isGlobalCacheToUseForWrite(final long documentId,
      final boolean allowWritingToGlobalCache) {
    return isGlobalCacheToUseForRead(documentId, allowWritingToGlobalCache)
        && !keepRequestCacheLocal && !localDocumentIds.contains(documentId);
  }

  /**
   * The clears run after moveTo, so the future cache and the name index end up empty whatever
   * moveTo did with them.
   */
  public void publishRequestCaches() {
    futureRequestCache.moveTo(globalCache, requestCache, localDocumentIds);
    futureRequestCache.clear();
    futureNameRefCache.clear();
  }

  /**
   * In the future phase only the future cache is asked, and a miss there is final. In the request
   * phase a miss falls back to the global cache when isGlobalCacheToUseForRead allows it, and a
   * global hit is copied into the request cache so the next get for that id stays local.
   */
  @Nullable
  public ProjectdocDocument get(final long id) {
    ProjectdocDocument document;

    if (useFutureRequestCache) {
      document = futureRequestCache.get(id);
      if (document == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Document '" + id
              + "' not found in future request cache, global cache will not be checked.");
        }
      } else if (LOG.isDebugEnabled()) {
        LOG.debug("Document '" + id + "' found in future request cache.");

        if (LOG.isTraceEnabled()) {
          final StringBuilder trace = LoggingUtils.getCytetixStackTrace();
          LOG.trace("'\t trace:" + trace.toString());
        }
      }
    } else {
      document = requestCache.get(id);
      // For example, with the flag FALSE, the cache attached, an empty future cache and a
      // non-local id, a request miss reads the global cache. With the flag null or TRUE and the
      // cache detached, the global cache is skipped.
      if (document == null
          && isGlobalCacheToUseForRead(id, doesPastCacheWriteToGlobalCache())) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Document '" + id
              + "' not found in request cache, checking global cache.");
        }
        if (LOG.isTraceEnabled()) {
          final StringBuilder trace = LoggingUtils.getCytetixStackTrace();
          LOG.trace("'\t trace:" + trace.toString());
        }

        document = globalCache.get(id);
        if (document != null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Document '" + id + "' found global cache.");
          }

          if (useFutureRequestCache) {
            futureRequestCache.put(id, document);
          } else {
            requestCache.put(id, document);
          }
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Document '" + id + "' also not found in global cache.");
          }
        }
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Document '" + id + "' found in request cache.");

          if (LOG.isTraceEnabled()) {
            final StringBuilder trace = LoggingUtils.getCytetixStackTrace();
            LOG.trace("'\t trace:" + trace.toString());
          }
        }
      }
    }

    return document;
  }

  /**
   * Looks only at the request cache, never at the future or global cache.
   */
  public boolean isInRequestCache(final long id) {
    return null != requestCache.get(id);
  }

  /**
   * Returns false for any id not in the request cache, even if another cache holds a preview of
   * it.
   */
  public boolean isPreview(final long id) {
    final ProjectdocDocument document = requestCache.get(id);
    if (document != null) {
      return document.isPreview();
    }

    return false;
  }

  /**
   * Mirrors add: it removes the id from the cache for the active phase, and from the global cache
   * only when the three-state flag selects that phase.
   */
  public void invalidateCache(final long id) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Removing document '" + id + "' from request cache.");
    }
    if (LOG.isTraceEnabled()) {
      final StringBuilder trace = LoggingUtils.getCytetixStackTrace();
      LOG.trace("'\t trace:" + trace.toString());
    }

    if (isFutureRequestCacheInUse()) {
      if (doesFutureCacheWriteToGlobalCache()) {
        invalidateInGlobalCache(id);
      }

      futureRequestCache.invalidateCache(id);
    } else {
      if (doesPastCacheWriteToGlobalCache()) {
        invalidateInGlobalCache(id);
      }

      requestCache.invalidateCache(id);
    }
  }

  /**
   * Removes the id from the future cache only, without touching the global cache whatever the
   * flags say.
   */
  public void invalidFutureCache(final long id) {
    futureRequestCache.invalidateCache(id);
  }

  /**
   * Passing true bypasses the detached check, and keepRequestCacheLocal is not consulted. Removal
   * still requires a global cache, an empty future cache and a non-local id.
   */
  private void invalidateInGlobalCache(final long id) {
    if (isGlobalCacheToUseForRead(id, true)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Removing document '" + id + "' from global cache.");
      }

      globalCache.invalidateCache(id);
    }
  }

  public boolean isOccupiedByAsyncEvent() {
    return occupiedByAsyncEvent;
  }

  public void setOccupiedByAsyncEvent(final boolean occupiedByAsyncEvent) {
    this.occupiedByAsyncEvent = occupiedByAsyncEvent;
  }

  public boolean isOccupiedByHierarchyEvent() {
    return occupiedByHierarchyEvent;
  }

  public void setOccupiedByHierarchyEvent(
      final boolean occupiedByHierarchyEvent) {
    this.occupiedByHierarchyEvent = occupiedByHierarchyEvent;
  }

  /**
   * Finds only names added during the future phase since the index was last cleared.
   */
  public List<NameRef> findNameRefs(final NameRefQuery query) {
    return futureNameRefCache.findNameRefs(query);
  }

  /**
   * Returns this instance to its state after construction but leaves the global cache contents
   * alone; cleanGlobalCache empties those.
   */
  public void clean() {
    requestCache.clear();
    deletedDocumentIds.clear();
    futureRequestCache.clear();
    futureNameRefCache.clear();
    localDocumentIds.clear();

    useFutureRequestCache = false;
    futureCacheWritesToGlobalCache = Boolean.FALSE;
    detachedGlobalCache = false;
    keepRequestCacheLocal = false;

    occupiedByAsyncEvent = false;
    occupiedByHierarchyEvent = false;
  }

  public void cleanGlobalCache() {
    if (globalCache != null) {
      globalCache.clearCache();
    }
  }

  /**
   * Builds the toString summary, then the documents of each cache. The global section reads
   * through its get, which evicts entries that fail the cast.
   */
  public String log() {
    final StringBuilder buffer = new StringBuilder(8192);

    buffer.append(this);

    // the documents
    buffer.append("Request Cache:\n");
    requestCache.log(buffer);

    buffer.append("Future Cache:\n");
    futureRequestCache.log(buffer);

    if (globalCache != null) {
      buffer.append("Global Cache:\n");
      globalCache.log(buffer);
    }

    return buffer.toString();
  }

  public String logEntries() {
    return toString();
  }

  /**
   * Gives one line per cache; the global line appears only when a global cache exists.
   */
  public String logCount() {
    final StringBuilder buffer = new StringBuilder(1024);

    buffer.append("Request Cache: ");
    requestCache.logCount(buffer);

    buffer.append("\nFuture Cache: ");
    futureRequestCache.logCount(buffer);

    if (globalCache != null) {
      buffer.append("\nGlobal Cache: ");
      globalCache.logCount(buffer);
    }

    return buffer.toString();
  }

  /**
   * The "request cache writes to global cache" line shows only !keepRequestCacheLocal; the
   * three-state flag is printed on its own line.
   */
  @Override
  public String toString() {
    return "Cache implementation: " + implementationName
        + "\n use future cache: " + useFutureRequestCache
        + "\n request cache writes to global cache: " + !keepRequestCacheLocal
        + "\n future cache writes to global cache: "
        + futureCacheWritesToGlobalCache + "\n  request cache: " + requestCache
        + "\n  deleted docs :" + deletedDocumentIds + "\n  future cache : "
        + futureRequestCache + "\n  global cache : " + globalCache
        + "\n  local docs   : " + localDocumentIds
        + "\n  name ref cache (future): " + futureNameRefCache;
  }
}
