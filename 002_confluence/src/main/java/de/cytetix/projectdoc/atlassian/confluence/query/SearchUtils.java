/*
 * Derives the numeric content id of a search result from the text of its handle.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.bonnie.Handle;
import com.atlassian.confluence.search.v2.SearchResult;

public final class SearchUtils
{
  /**
   * Hidden constructor.
   */
  private SearchUtils()
  {
    // nothing to do.
  }

  public static long calcId(final SearchResult searchResult)
  {
    final Handle handle = searchResult.getHandle();
    final String handleString = handle.toString();
    // The id is the text after the last hyphen, so a handle ending in "-12345" yields 12345. A
    // non-numeric tail makes parseLong throw NumberFormatException.
    final int index = handleString.lastIndexOf('-');
    if (index != -1)
    {
      final String idPart = handleString.substring(index + 1);
      final long id = Long.parseLong(idPart);
      return id;
    }

    throw new IllegalStateException("Cannot determine id of document!");
  }
}
