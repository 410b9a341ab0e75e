package de.cytetix.projectdoc.atlassian.confluence.tools.cache;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

/**
 * Configuration of the cache refresh strategy.
 * 
 */
public class CacheRefreshConfig
{
  // ********************************* Constants ********************************

  /**
   * The default configuration for the cache refresh.
   */
  public static final CacheRefreshConfig DEFAULT = new CacheRefreshConfig(
      RefreshTraverseStrategy.BREADTH_FIRST,
      RefreshStrategy.FORWARD_AND_REVERSE, true, true);

  // ********************************** Fields **********************************

  /**
   * The traverse strategy to find child pages.
   */
  private final RefreshTraverseStrategy traverseStrategy;

  /**
   * The direction of the cache refresh.
   */
  private final RefreshStrategy refreshStrategy;

  /**
   * Indicates if a reindex of pages is requested.
   */
  private final boolean reindex;

  /**
   * Indicates if documents are to be removed from the cache first.
   */
  private final boolean removeFromCacheFirst;

  // *************************** Initialization *****************************

  /**
   * Default constructor of an immutable object.
   * 
   * @param traverseStrategy
   *          the traverse strategy to find child pages.
   * @param refreshStrategy
   *          the direction of the cache refresh.
   * @param reindex
   *          indicates if a reindex of pages is requested.
   * @param removeFromCacheFirst
   *          indicates that the page's document is removed from the cache
   *          before the refresh.
   */
  public CacheRefreshConfig(final RefreshTraverseStrategy traverseStrategy,
      final RefreshStrategy refreshStrategy, final boolean reindex,
      final boolean removeFromCacheFirst)
  {
    this.traverseStrategy = traverseStrategy;
    this.refreshStrategy = refreshStrategy;
    this.reindex = reindex;
    this.removeFromCacheFirst = removeFromCacheFirst;
  }

  // ******************************* Factory Methods ***************************

  /**
   * Factory method to create a new configuration for caching.
   * 
   * @param traverse
   *          the strategy to traverse the tree.
   * @param refresh
   *          the strategy used to refresh pages, can be {@code forward},
   *          {@code reverse}, or {@code both-directions}.
   * @param reindex
   *          indicates if pages are to be reindex while refreshing.
   * @param removeFromCacheFirst
   *          indicates that the page's document is removed from the cache
   *          before the refresh.
   * @return the cache configuration.
   * @throws IllegalArgumentException
   *           thrown if an unsupported strategy is provided as a string
   *           argument.
   */
  public static CacheRefreshConfig fromString(final String traverse,
      final String refresh, final boolean reindex,
      final boolean removeFromCacheFirst) throws IllegalArgumentException
  {
    // Either string may be null and then falls back to the default strategy; unknown names throw
    // IllegalArgumentException before any object is created.
    final RefreshTraverseStrategy traverseStrategy = RefreshTraverseStrategy
        .fromString(traverse);
    final RefreshStrategy refreshStrategy = RefreshStrategy.fromString(refresh);

    return new CacheRefreshConfig(traverseStrategy, refreshStrategy, reindex,
        removeFromCacheFirst);
  }

  // ****************************** Accessors **********************************

  /**
   * Provides the strategy to traverse the hierarchy.
   * 
   * @return the strategy to traverse the hierarchy.
   */
  public RefreshTraverseStrategy getTraverseStrategy()
  {
    return traverseStrategy;
  }

  /**
   * Provides the direction of the cache refresh.
   * 
   * @return the direction of the cache refresh.
   */
  public RefreshStrategy getRefreshStrategy()
  {
    return refreshStrategy;
  }

  /**
   * Provides indicator if a reindex is requested.
   * 
   * @return {@code true} if a reindex is requested upon a cache refresh.
   */
  public boolean isReindexRequested()
  {
    return reindex;
  }

  /**
   * Indicates if documents are to be removed from the cache before they are
   * refreshed.
   * 
   * @return {@code true} if the documents are to be removed from the cache
   *         first.
   */
  public boolean isRemoveFromCacheFirstRequested()
  {
    return removeFromCacheFirst;
  }

  /**
   * Checks if the given {@code strategy} is the {@code traveseStrategy}.
   * 
   * @param strategy
   *          the {@code strategy} to check.
   * @return {@code true} if {@code strategy} is the current configured
   *         {@code traverseStrategy}; {@code false} otherwise.
   */
  public boolean isTraverseStrategy(final RefreshTraverseStrategy strategy)
  {
    // Identity comparison is sufficient because the strategies are enum constants; null matches
    // only a null strategy.
    return traverseStrategy == strategy;
  }

  @Override
  public String toString()
  {
    // The remove-from-cache flag is not part of this text.
    return traverseStrategy.name() + ", " + refreshStrategy.name()
        + ", reindex=" + reindex;
  }

  /**
   * Creates a conversion context that is used to refresh the documents in the
   * cache.
   * <p>
   * The default implementation returns the default context of the provided
   * document.
   * </p>
   * 
   * @param confluenceDocument
   *          the document of the page that is refreshed.
   * @return the conversion context to use.
   */
  public ConversionContext createConversionContext(
      final ConfluenceDocument confluenceDocument)
  {
    // Subclasses may override this to supply a different context for the refresh; each page
    // refresh asks for a fresh context.
    final ConversionContext conversionContext = confluenceDocument
        .createContext();
    return conversionContext;
  }
}
