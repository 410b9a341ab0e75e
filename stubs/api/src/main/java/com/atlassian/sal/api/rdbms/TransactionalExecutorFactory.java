/* Stand-in for SAL's TransactionalExecutorFactory (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.rdbms;

/**
 * Hands out executors that run callbacks on JDBC connections to the host's database, the one that
 * also holds the ActiveObjects tables.
 */
public class TransactionalExecutorFactory
{
  private final String jdbcUrl;

  /**
   * @param jdbcUrl the JDBC URL of the host's database (the one given to ActiveObjects).
   */
  public TransactionalExecutorFactory(final String jdbcUrl)
  {
    this.jdbcUrl = jdbcUrl;
  }

  public TransactionalExecutor create()
  {
    return new TransactionalExecutor(jdbcUrl, false);
  }

  public TransactionalExecutor createReadOnly()
  {
    return new TransactionalExecutor(jdbcUrl, true);
  }
}
