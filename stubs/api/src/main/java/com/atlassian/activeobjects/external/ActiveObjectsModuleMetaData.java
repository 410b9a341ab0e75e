/* Stand-in for ActiveObjects's ActiveObjectsModuleMetaData (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.activeobjects.external;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

/**
 * Tells whether the tables of {@link ActiveObjects} are ready: after the host's first migration.
 */
public class ActiveObjectsModuleMetaData
{
  // ***** Fields *****

  private final CompletableFuture<Void> initialization;

  private final EntityManager entityManager;

  // ***** Constructors *****

  ActiveObjectsModuleMetaData(final CompletableFuture<Void> initialization,
      final EntityManager entityManager)
  {
    this.initialization = initialization;
    this.entityManager = entityManager;
  }

  // ***** Methods *****

  public boolean isInitialized()
  {
    return initialization.isDone() && !initialization.isCompletedExceptionally();
  }

  public void awaitInitialization() throws ExecutionException, InterruptedException
  {
    initialization.get();
  }

  public void awaitInitialization(final long timeout, final TimeUnit unit)
      throws ExecutionException, InterruptedException, TimeoutException
  {
    initialization.get(timeout, unit);
  }

  /**
   * Tells whether the table of the entity exists in the database.
   */
  public boolean isTablePresent(final Class<? extends RawEntity<?>> type)
  {
    final String table = entityManager.getTableNameConverter().getName(type);
    try (Connection connection = entityManager.getProvider().getConnection();
        ResultSet tables = connection.getMetaData().getTables(null, null, table, null))
    {
      return tables.next();
    }
    catch (final SQLException e)
    {
      throw new IllegalStateException("Cannot read the tables of the database.", e);
    }
  }
}
