/* Stand-in for SAL's TransactionTemplate (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.transaction;

import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * Runs callbacks in a transaction on the host's database, the one of {@link ActiveObjects}.
 */
public class TransactionTemplate
{
  private final ActiveObjects activeObjects;

  public TransactionTemplate(final ActiveObjects activeObjects)
  {
    this.activeObjects = activeObjects;
  }

  /**
   * Runs the callback in a transaction, or in the one already running on this thread.
   */
  public <T> T execute(final TransactionCallback<T> callback)
  {
    return activeObjects.executeInTransaction(callback);
  }
}
