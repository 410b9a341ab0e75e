package de.cytetix.projectdoc.atlassian.confluence.tools.cache;

/**
 * The direction of cache refresh.
 */
public enum RefreshStrategy
{
  /**
   * Perform the refresh of the cache from root page to the leaves of the tree.
   */
  FORWARD,

  /**
   * Perform the refresh of the cache from leave pages to the root of the tree.
   */
  REVERSE,

  /**
   * Perform the refresh of the cache from root page to the leaves of the tree
   * and then backwards to the root.
   */
  FORWARD_AND_REVERSE;

  // ****************************** Factory Methods ****************************

  /**
   * Factory to provide the direction of the cache refresh.
   * 
   * @param strategy
   *          the value indicating the direction of the refresh.
   * @return the direction of the refresh. If {@code null} is passed,
   *         {@link #FORWARD_AND_REVERSE} is used.
   * @throws IllegalArgumentException
   *           if an invalid strategy name is passed.
   */
  public static RefreshStrategy fromString(final String strategy)
      throws IllegalArgumentException
  {
    // Matching is exact and case-sensitive, so "Forward" is rejected.
    if ("forward".equals(strategy))
    {
      return FORWARD;
    }
    if ("reverse".equals(strategy))
    {
      return REVERSE;
    }
    // Null selects the default; the empty string does not and throws.
    if (strategy == null || "both-directions".equals(strategy))
    {
      return FORWARD_AND_REVERSE;
    }
    throw new IllegalArgumentException("Unknown refresh strategy '" + strategy
        + "'. " + "Valid strategies are 'forward' and 'reverse'" + ", "
        + "and 'both-directions'.");
  }
}
