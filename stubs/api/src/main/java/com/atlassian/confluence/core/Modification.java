/* Stand-in for Confluence's Modification (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

/**
 * A change to apply to content when a new version of it is saved.
 *
 * @param <T> the type of content changed.
 */
public interface Modification<T>
{
  void modify(T content);
}
