/*
 * Wraps an Atlassian Cache that maps Confluence document ids to ProjectdocDocument values, and
 * logs puts, gets and removals at debug level. Subclasses pass in the concrete cache from their
 * constructors. get treats an entry of an unexpected type as a miss and evicts it. log reads
 * through get, so it evicts such entries too and reports them as removed.
 */
package de.cytetix.projectdoc.atlassian.confluence.cache;

import com.atlassian.cache.Cache;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;

import java.util.Collection;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache for ProjectDoc documents.
 *
 */
public abstract class AbstractProjectdocDocumentConfluenceCache {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractProjectdocDocumentConfluenceCache.class);

  private final Cache<Long, ProjectdocDocument> cache;

  protected AbstractProjectdocDocumentConfluenceCache(
      final Cache<Long, ProjectdocDocument> cache) {
    this.cache = cache;
  }

  public Cache<?, ?> getCache() {
    return this.cache;
  }

  public void put(final long id,
      final ProjectdocDocument document) {
    cache.put(id, document);
    if (LOG.isDebugEnabled()) {
      LOG.debug("put to document cache document with id=" + id);
    }
  }

  @CheckForNull
  public ProjectdocDocument get(final long id) {
    // Held as Object so that the explicit cast below, not the assignment, is where a wrong type
    // fails; a null result passes the cast and comes back as a miss.
    final Object object = cache.get(id);

    if (LOG.isDebugEnabled()) {
      LOG.debug("get " + id + (object != null ? " hit" : " miss"));
    }

    try {
      return (ProjectdocDocument) object;
    } catch (final RuntimeException e) {
      if (LOG.isDebugEnabled()) {
        final String message = String.format("get for %s resulted in Class Cast Exception: %s is not compatible to %s.",
            id, object.getClass().getName(), ProjectdocDocument.class.getName());
        LOG.debug(message);
      }
      // Evicting the entry that failed the cast makes later lookups for this id miss instead of
      // failing again.
      cache.remove(id);
      return null;
    }
  }

  public void invalidateCache(final long id) {
    cache.remove(id);
    if (LOG.isDebugEnabled()) {
      LOG.debug("removed from document cache document with id=" + id);
    }
  }

  public void clearCache() {
    cache.removeAll();
  }

  /**
   * Reading through get means an entry of the wrong type is removed from the cache while it is
   * being logged. Each document is followed by a blank line.
   */
  public void log(final StringBuilder buffer) {
    for (final Long id : cache.getKeys()) {
      final ProjectdocDocument document = get(id);
      if (document != null) {
        buffer.append(document).append("\n\n");
      } else {
        buffer.append("Document ").append(id)
            .append(" removed due to class cast problem.\n\n");
      }
    }
  }

  /**
   * Appends only the summary from toString, not the documents.
   */
  public void logEntries(final StringBuilder buffer) {
    buffer.append(this);
  }

  public void logCount(final StringBuilder buffer) {
    buffer.append(cache.getKeys().size());
  }

  /**
   * The format is the key count, a colon, then each key after a space. For example, keys 7 and 9
   * give "2: 7 9", and an empty cache gives "0:".
   */
  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder();

    final Collection<Long> keys = cache.getKeys();
    buffer.append(keys.size()).append(':');

    for (final Long key : keys) {
      buffer.append(" ").append(key);
    }

    return buffer.toString();
  }
}
