/* Stand-in for Confluence's SaveContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

/**
 * How a content save is done.
 */
public interface SaveContext
{
  /**
   * Tells whether the current user becomes the last modifier of the content.
   */
  boolean isUpdateLastModifier();

  /**
   * @return whether the save publishes no content events.
   */
  boolean isSuppressEvents();
}
