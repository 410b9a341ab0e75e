/* Stand-in for ActiveObjects's ActiveObjects (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

/**
 * Hands the work to the ActiveObjects library's {@link EntityManager} on the host's database.
 * Table names are the entity's table name with the table prefix, e.g. {@code AO_63F547_PD5_DOC};
 * column names are upper case with underscores, e.g. {@code DOCUMENT_ID}.
 */
public class ActiveObjects
{
  // ***** Fields *****

  private final EntityManager entityManager;

  /**
   * Done when the host's first migration has run.
   */
  private final CompletableFuture<Void> initialization = new CompletableFuture<>();

  private final ActiveObjectsModuleMetaData moduleMetaData;

  /**
   * Set while a transaction of this instance runs on the thread; nested calls join it.
   */
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

  // ***** Constructors *****

  /**
   * @param jdbcUrl the JDBC URL of the host's database, e.g.
   *     {@code jdbc:h2:mem:host;DB_CLOSE_DELAY=-1}; signed in as user {@code sa} without password.
   * @param tablePrefix the prefix of every table name, e.g. {@code AO_63F547_}.
   */
  public ActiveObjects(final String jdbcUrl, final String tablePrefix)
  {
    // This class opens its own connection to the given URL with fixed credentials, where the
    // platform's ActiveObjects is an interface whose database access comes from the host.
    this.entityManager = EntityManagerBuilder.url(jdbcUrl).username("sa").password("").none()
        .tableNameConverter(new AtlassianTableNameConverter(name -> tablePrefix + name))
        .fieldNameConverter(new AtlassianFieldNameConverter())
        .sequenceNameConverter(new AtlassianSequenceNameConverter())
        .triggerNameConverter(new AtlassianTriggerNameConverter())
        .indexNameConverter(new AtlassianIndexNameConverter())
        .uniqueNameConverter(new AtlassianUniqueNameConverter()).build();
    this.moduleMetaData = new ActiveObjectsModuleMetaData(initialization, entityManager);
  }

  // ***** Methods *****

  /**
   * Creates or alters the tables of the entities; the first call completes the initialization.
   */
  @SafeVarargs
  public final void migrate(final Class<? extends RawEntity<?>>... entities)
  {
    try
    {
      entityManager.migrate(entities);
      initialization.complete(null);
    }
    catch (final SQLException | RuntimeException e)
    {
      initialization.completeExceptionally(e);
      throw fail(e);
    }
  }

  public ActiveObjectsModuleMetaData moduleMetaData()
  {
    return moduleMetaData;
  }

  public <T extends RawEntity<K>, K> T create(final Class<T> type, final DBParam... params)
  {
    try
    {
      return entityManager.create(type, params);
    }
    catch (final SQLException e)
    {
      throw fail(e);
    }
  }

  public <T extends RawEntity<K>, K> T create(final Class<T> type,
      final Map<String, Object> params)
  {
    try
    {
      return entityManager.create(type, params);
    }
    catch (final SQLException e)
    {
      throw fail(e);
    }
  }

  public <T extends RawEntity<K>, K> T[] find(final Class<T> type)
  {
    try
    {
      return entityManager.find(type);
    }
    catch (final SQLException e)
    {
      throw fail(e);
    }
  }

  public <T extends RawEntity<K>, K> T[] find(final Class<T> type, final String criteria,
      final Object... parameters)
  {
    try
    {
      return entityManager.find(type, criteria, parameters);
    }
    catch (final SQLException e)
    {
      throw fail(e);
    }
  }

  public <T extends RawEntity<K>, K> T[] find(final Class<T> type, final Query query)
  {
    try
    {
      return entityManager.find(type, query);
    }
    catch (final SQLException e)
    {
      throw fail(e);
    }
  }

  public void delete(final RawEntity<?>... entities)
  {
    try
    {
      entityManager.delete(entities);
    }
    catch (final SQLException e)
    {
      throw fail(e);
    }
  }

  /**
   * Deletes the rows matching the criteria; {@code null} criteria delete every row.
   *
   * @return the number of rows deleted.
   */
  public <K> int deleteWithSQL(final Class<? extends RawEntity<K>> type, final String criteria,
      final Object... parameters)
  {
    try
    {
      return entityManager.deleteWithSQL(type, criteria, parameters);
    }
    catch (final SQLException e)
    {
      throw fail(e);
    }
  }

  /**
   * Drops the cached values of the entities, so they are read again from the database.
   */
  public void flush(final RawEntity<?>... entities)
  {
    entityManager.flush(entities);
  }

  public void flushAll()
  {
    entityManager.flushAll();
  }

  /**
   * Runs the callback in a transaction, committed when it returns and rolled back when it throws;
   * a call within a running transaction joins it.
   */
  public <T> T executeInTransaction(final TransactionCallback<T> callback)
  {
    if (inTransaction.get() != null)
    {
      return callback.doInTransaction();
    }
    inTransaction.set(Boolean.TRUE);
    try
    {
      return new Transaction<T>(entityManager)
      {
        @Override
        protected T run()
        {
          return callback.doInTransaction();
        }
      }.execute();
    }
    catch (final SQLException e)
    {
      throw fail(e);
    }
    finally
    {
      inTransaction.remove();
    }
  }

  private static RuntimeException fail(final Exception e)
  {
    return e instanceof RuntimeException ? (RuntimeException) e
        : new IllegalStateException("Database access failed: " + e.getMessage(), e);
  }
}
