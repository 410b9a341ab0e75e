package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.DocumentProcessingMode;

import java.util.Collections;

/**
 * A marker interface for iterators.
 * 
 */
public interface ConfluencePageIterator extends Iterable<Page>
{
  /**
   * The empty iterator.
   */
  public static final ConfluencePageIterator EMPTY =
      () -> Collections.emptyIterator();

  /**
   * Specifies the refresh mode in which the pages to be processed in this
   * iterator have to be processed.
   *
   * @return the refresh mode for the documents returned by this iterator.
   */
  public default DocumentProcessingMode getRefreshMode()
  {
    // Unless overridden, pages are refreshed.
    return DocumentProcessingMode.REFRESH;
  }

  /**
   * Tests the iterator/incremental refreshDocument process.
   *
   * @return {@code true} if the test succeeded, {@code false} otherwise.
   */
  public default boolean test()
  {
    // Unless overridden, this reports failure, which a caller such as the preprocessing iterator
    // treats as nothing to process.
    return false;
  }
}
