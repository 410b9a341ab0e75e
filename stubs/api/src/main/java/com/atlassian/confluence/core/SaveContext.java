/* Stand-in for Confluence's SaveContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

/**
 * How a content save is done.
 */
public interface SaveContext
{
  boolean isSuppressNotifications();

  boolean isUpdateLastModifier();

  boolean isSuppressEvents();
}
