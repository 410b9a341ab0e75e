package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.pages.Page;

/**
 * Wraps a Confluence page that is no current any longer.
 * <p>
 * This class wraps pages that are found as ancestors for the structure browser.
 * </p>
 * 
 */
public class PageWrapperConfluenceDocument extends PageConfluenceDocument
{

  /**
   * Creates a wrapper around a Confluence page that might not being current any
   * longer. This way we can read meta data from ancestors in the space browser.
   * 
   * @param defaultSpaceKey
   *          the default space key on which the query runs.
   * @param page
   *          the ancestor to wrap.
   */
  public PageWrapperConfluenceDocument(final String defaultSpaceKey,
      final Page page)
  {
    // intern=true suppresses the blank space warning and the default key is used for getSpaceKey.
    super(null, page, false, true, defaultSpaceKey);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSpaceKey()
  {
    // Always the default key, even when the wrapped page has its own space key.
    return defaultSpaceKey;
  }

}
