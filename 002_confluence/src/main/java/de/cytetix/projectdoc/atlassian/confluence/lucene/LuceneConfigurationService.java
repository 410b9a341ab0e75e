package de.cytetix.projectdoc.atlassian.confluence.lucene;

import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;

/**
 * The interface to the Lucene configuration
 */
public interface LuceneConfigurationService {
  /**
   * The key of the request mode of the indexing request.
   */
  public static final String LUCENE_REQUEST_MODE =
      LuceneRequestMode.class.getName();

  /**
   * The request modes for indexing.
   */
  public static enum LuceneRequestMode {
    /**
     * Indicates that indexing a single page is performed.
     */
    SINGLE,

    /**
     * Indicates that indexing is performed with expected batch processing.
     */
    BATCH,

    /**
     * Indicates that a restart of a batch processing is occurring.
     */
    BATCH_RESTART;

    /**
     * Parses the mode name; a requested batch is treated as a batch restart.
     */
    public static LuceneRequestMode fromRequestString(final String value) {
      // valueOf throws IllegalArgumentException for a name that is not a constant, and
      // NullPointerException for null.
      final LuceneRequestMode requestedMode =
          LuceneRequestMode.valueOf(value);
      // A BATCH request is always mapped to BATCH_RESTART, so this method never returns BATCH.
      if (requestedMode == LuceneRequestMode.BATCH) {
        return BATCH_RESTART;
      }
      return requestedMode;
    }
  }

  void cleanupLuceneRequest(final RequestThreadLocal threadLocal);

  RequestThreadLocal initLuceneRequest();

  void setLuceneRequestMode(final LuceneRequestMode requestMode);

  LuceneRequestMode getLuceneRequestMode() throws IllegalArgumentException;
}
