/* Stand-in for SAL's TransactionCallback (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.transaction;

/**
 * Work to run in a transaction.
 */
public interface TransactionCallback<T>
{
  T doInTransaction();
}
