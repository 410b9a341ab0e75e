package de.cytetix.projectdoc.atlassian.confluence.tools.cache;

/**
 * The strategy used to traverse the pages to refresh the document cache.
 */
public enum RefreshTraverseStrategy
{
  /**
   * Use the native strategy implemented by Confluence.
   */
  NATIVE,

  /**
   * Use a traverse strategy that visits the pages breadth first.
   */
  BREADTH_FIRST;

  // ****************************** Factory Methods ****************************

  /**
   * Factory to provide the strategy to traverse the pages.
   * 
   * @param strategy
   *          the value indication the strategy to traverse.
   * @return the strategy to traverse. If {@code null} is passed,
   *         {@link #BREADTH_FIRST} is used.
   * @throws IllegalArgumentException
   *           if an invalid strategy name is passed.
   */
  public static RefreshTraverseStrategy fromString(final String strategy)
      throws IllegalArgumentException
  {
    // Exact, case-sensitive matching; null selects breadth first, while an empty string throws.
    if ("native".equals(strategy))
    {
      return NATIVE;
    }
    if (null == strategy || "breadth-first".equals(strategy))
    {
      return BREADTH_FIRST;
    }
    throw new IllegalArgumentException("Unknown refresh traverse strategy '"
        + strategy + "'. "
        + "Valid strategies are 'native' and 'breadth-first'.");
  }
}
