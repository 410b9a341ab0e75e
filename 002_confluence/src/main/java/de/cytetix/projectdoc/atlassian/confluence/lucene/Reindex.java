package de.cytetix.projectdoc.atlassian.confluence.lucene;

/**
 * These properties hold information needed for the integration with Lucene. If
 * they are present the document will be re-indexed.
 */
public final class Reindex {
  /**
   * If present the document will be re-indexed in the search.
   */
  public static final String REINDEX_DOCUMENT =
      "de.cytetix.projectdoc.page.reindex-required";
}
