package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.confluence.pages.Page;

/**
 * Predicate definition to filter pages.
 * 
 */
public interface PageFilter
{
  // ********************************* Methods ******************************

  /**
   * Determines whether the specified page should be considered in an operation.
   * 
   * @param page
   *          the page to check.
   * @return {@code true} if the page should be considered.
   */
  boolean accept(Page page);
}
