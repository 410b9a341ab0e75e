/* Stand-in for SAL's TransactionalExecutor (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Runs each callback on a connection of its own in a transaction of its own: committed when the
 * callback returns (rolled back if read-only) and rolled back when it throws.
 */
public class TransactionalExecutor
{
  // ***** Constants *****

  /**
   * The user of the host's database; ActiveObjects signs in the same way.
   */
  private static final String USER = "sa";

  private static final String PASSWORD = "";

  // ***** Fields *****

  private final String jdbcUrl;

  private final boolean readOnly;

  // ***** Constructors *****

  TransactionalExecutor(final String jdbcUrl, final boolean readOnly)
  {
    this.jdbcUrl = jdbcUrl;
    this.readOnly = readOnly;
  }

  // ***** Methods *****

  /**
   * Returns an executor whose callbacks run in a new transaction; each execute starts one anyway.
   */
  public TransactionalExecutor newTransaction()
  {
    return new TransactionalExecutor(jdbcUrl, readOnly);
  }

  public <T> T execute(final ConnectionCallback<T> callback)
  {
    // Every call opens its own connection and transaction, even while one runs on this thread; in
    // SAL, an executor from existingTransaction joins the running one.
    try (Connection connection = DriverManager.getConnection(jdbcUrl, USER, PASSWORD))
    {
      connection.setAutoCommit(false);
      connection.setReadOnly(readOnly);
      final T result;
      try
      {
        result = callback.execute(connection);
      }
      catch (final RuntimeException | Error e)
      {
        connection.rollback();
        throw e;
      }
      if (readOnly)
      {
        connection.rollback();
      }
      else
      {
        connection.commit();
      }
      return result;
    }
    catch (final SQLException e)
    {
      throw new IllegalStateException("Cannot run the callback on '" + jdbcUrl + "'.", e);
    }
  }
}
