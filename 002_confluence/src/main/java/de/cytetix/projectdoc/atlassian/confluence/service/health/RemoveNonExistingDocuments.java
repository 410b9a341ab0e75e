package de.cytetix.projectdoc.atlassian.confluence.service.health;

import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import de.cytetix.projectdoc.atlassian.confluence.ProjectdocException;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.AbstractAoConfluencePageAccessor;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * (Technical) service to remove all non-existing documents from the table.
 *
 */
public class RemoveNonExistingDocuments
    extends AbstractAoConfluencePageAccessor
    implements RemoveNonExistingDocumentsService
{
  // --- constants ------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(RemoveNonExistingDocuments.class);

  // --- inner classes --------------------------------------------------------

  /**
   * The entries that have been removed from the database.
   *
   */
  public final static class RemovedEntries implements Iterable<Long>
  {
    /**
     * The page IDs refering to removed entries.
     */
    private final List<Long> removedEntryPageIds = new ArrayList<Long>();

    /**
     * Adds a page ID.
     * 
     * @param pageId
     *          the page referred to be the entry once removed from the data
     *          store.
     */
    public void add(long pageId)
    {
      removedEntryPageIds.add(Long.valueOf(pageId));
    }

    @Override
    @Nonnull
    public Iterator<Long> iterator()
    {
      return removedEntryPageIds.iterator();
    }

    @Override
    public String toString()
    {
      return removedEntryPageIds.toString();
    }
  }

  /**
   * Executes a native SQL query to find non-existing documents and removes
   * them.
   */
  private final class ConnectionCallbackImpl
      implements ConnectionCallback<RemovedEntries>
  {
    @Override
    public RemovedEntries execute(final Connection connection)
        throws IllegalStateException
    {
      final RemovedEntries removedEntries = new RemovedEntries();

      PreparedStatement fetchStatement = null;
      PreparedStatement removeStatement = null;
      try
      {
        // The document IDs are read from the document table, one row per stored document.
        fetchStatement = connection.prepareStatement(
            "SELECT \"DOCUMENT_ID\" FROM \"AO_63F547_PD5_DOC\"");

        // The delete statement is prepared once and reused for each missing page.
        removeStatement =
            connection.prepareStatement(
                "DELETE FROM \"AO_63F547_PD5_DOC\" WHERE \"DOCUMENT_ID\" = ?");

        final ResultSet resultSet = fetchStatement.executeQuery();
        while (resultSet.next())
        {
          final long pageId = resultSet.getLong(1);

          // A document is removed only if its Confluence page can no longer be loaded; the check
          // runs outside a Confluence transaction.
          if (null == txManager.getPageNoTx(pageId))
          {
            // The ID is recorded before the delete, so a failed delete still leaves it in the list
            // when the exception is thrown.
            removedEntries.add(pageId);

            removeStatement.setLong(1, pageId);
            removeStatement.execute();
          }
        }

        return removedEntries;
      }
      catch (final SQLException e)
      {
        // SQL failures are rethrown unchecked so the transaction executor rolls back the deletions
        // already made.
        throw new IllegalStateException(
            "Cannot read page IDs from projectdoc 5 document table. Not checking if projectdoc 4 table exists since projectdoc 5 table must exist (and may be empty).",
            e);
      }
      finally
      {
        // Both statements are closed even after a failure; a close error is only logged so it
        // cannot hide the original exception.
        closeQuietly(fetchStatement);
        closeQuietly(removeStatement);
      }
    }
  }

  private static void closeQuietly(final PreparedStatement statement)
  {
    if (statement != null)
    {
      try
      {
        statement.close();
      }
      catch (final Throwable e)
      {
        LOG.warn("Failed to close prepared statement for SQL connection.", e);
      }
    }
  }

  // --- constructors ---------------------------------------------------------

  /**
   * Default constructor.
   * 
   * @param txManager
   *          loads certain data objects in a transaction.
   * @param transactionalExecutorFactory
   *          used to execute database-related operation with a transaction.
   */
  public RemoveNonExistingDocuments(final TxManagedService txManager,
      final TransactionalExecutorFactory transactionalExecutorFactory)
  {
    super(txManager, transactionalExecutorFactory);
  }

  // --- interface ------------------------------------------------------------

  @Override
  public RemovedEntries removeNonExistingDocuments() throws ProjectdocException
  {
    try
    {
      // A new transaction is used, so all deletions of one run commit or roll back together.
      final TransactionalExecutor transactionalExecutor =
          transactionalExecutorFactory.create().newTransaction();
      return transactionalExecutor.execute(new ConnectionCallbackImpl());
    }
    catch (final RuntimeException e)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Failed remove non-existing documents from database: "
            + e.getMessage(), e);
      }
      // The exception is logged and rethrown wrapped in the declared ProjectdocException.
      throw new ProjectdocException(
          "Failed to remove non-existing documents from database: " + e.getMessage(), e);
    }
  }

}
