package de.cytetix.projectdoc.atlassian.confluence.admin.config;

/**
 * Provides the configuration of queries.
 */
public class QueryConfiguration {
  /**
   * The number of documents a query answers with at most per page of results.
   */
  public static final int RESULT_PAGE_SIZE = 100;

  /**
   * Always the constant; no instance has a setting of its own.
   */
  public int getResultPageSize() {
    return RESULT_PAGE_SIZE;
  }
}
