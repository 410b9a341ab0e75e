package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.confluence.pages.Page;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterates over all pages that persists a database document.
 */
public abstract class AbstractAoConfluencePageIterator
    extends AbstractAoConfluencePageAccessor
    implements ConfluencePageIterator
{
  // --- members --------------------------------------------------------------

  /**
   * The logger.
   */
  private static final Logger LOG =
        LoggerFactory.getLogger(AbstractAoConfluencePageIterator.class);

  /**
   * Controls the iteration.
   */
  private PageIdIterator pageIdIterator;

  /**
   * The SQL statement to execute for version 5 tables of the DB.
   */
  protected final String sqlStatement5;

  /**
   * The SQL statement to execute for version 4 tables of the DB.
   */
  @Nullable
  protected final String sqlStatement4;

  /**
   * The filter to apply to each page read from the doc table.
   */
  protected final PageFilter filter;


  // --- constructors ---------------------------------------------------------

  /**
   * Default constructor.
   *
   * @param txManager the service to manage transactions.
   * @param transactionalExecutorFactory the transactional executor factory to
   *          use.
   * @param sqlStatement5 the SQL statement iterating over the page id result
   *          set.
   * @param sqlStatement4 the statement to query the version 4 DB tables,
   *          potentially <code>null</code>.
   * @param filter the filter to apply to the pages returned by the iterator.
   */
  protected AbstractAoConfluencePageIterator(
                      final TxManagedService txManager,
                      final TransactionalExecutorFactory transactionalExecutorFactory,
                      final String sqlStatement5,
                      final @Nullable String sqlStatement4,
                      final PageFilter filter)
  {
    super(txManager, transactionalExecutorFactory);

    this.sqlStatement5 = sqlStatement5;
    this.sqlStatement4 = sqlStatement4;
    this.filter = filter;
  }


  // --- object ---------------------------------------------------------------

  // --- templates ------------------------------------------------------------

  // --- business -------------------------------------------------------------

  /**
   * Provides the empty iterator. The default implementation returns a fixed list iterator that
   * does nothing.
   *
   * @return the empty iterator to use.
   */
  protected PageIdIterator createEmptyIterator ()
  {
    return new IdsOnlyPageIdIterator(Collections.emptyList());
  }

  /**
   * The base iterator that simply returns the {@link Page} found for the loaded page IDs.
   */
  private final class IdsOnlyPageIdIterator extends AbstractPageIdIterator
  {
    /**
     * The ID list is kept so that reinit can restart iteration over the same IDs without querying
     * again.
     */
    private final List<Long> pageIds;
    private Iterator<Long> idIterator;

    private IdsOnlyPageIdIterator(final List<Long> pageIds)
    {
      this.pageIds = pageIds;
      this.idIterator = pageIds.iterator();
    }

    @Override
    public void reinit()
    {
      this.idIterator = pageIds.iterator();

      super.reinit();
    }

    @Override
    public boolean hasNext()
    {
      while (idIterator.hasNext())
      {
        final Long pageId = idIterator.next();
        // Pages are looked up lazily, one per hasNext step, so pages deleted after the query are
        // skipped.
        nextPage = txManager.getPage(pageId.longValue());

        // check if current page still exists and is the latest version
        if (nextPage != null)
        {
          // Only the latest version of a page is offered; older versions and filtered pages are
          // dropped and the loop moves on to the next ID.
          if (nextPage.isLatestVersion())
          {
            if (filter.accept(nextPage))
            {
              return true;
            }

            // filter page
            nextPage = null;
          }
        }
      }
      // When the IDs are exhausted, nextPage is either null or the last page already accepted.
      return false;
    }
  }

  // --- get&set --------------------------------------------------------------

  // --- inner classes --------------------------------------------------------
  // --- static inner classes -------------------------------------------------

  /**
   * Base callback that executes SQL statements to retrieve the pages.
   */
  protected abstract class AbstractAoConnectionCallback
      implements ConnectionCallback<PageIdIterator>
  {
    /**
     * Creates the iterator usign the provided SQL statement.
     *
     * @param connection the connected to the data base.
     * @param sqlStatement the SQL statement to execute.
     * @return the iterator over the found page IDs and corresponding pages.
     * @throws SQLException if the data base cannot be accessed.
     * @throws IllegalStateException if the page cache cannot be retrieved.
     */
    protected PageIdIterator createIterator
        (final Connection connection, final String sqlStatement)
        throws SQLException, IllegalStateException
    {
      // Waits for the active objects tables to be initialised before querying them.
      txManager.waitForAoInitNoTx();

      // The list is pre-sized for a large result so that adding IDs seldom needs to grow it.
      final List<Long> pageIds = new ArrayList<Long>(999999);
      try (PreparedStatement statement = connection.prepareStatement(sqlStatement);
           ResultSet result = statement.executeQuery())
      {
        while (result.next())
        {
          // Only the first column, the document ID, is read; the other selected columns serve only
          // for ordering in SQL.
          final long docId = result.getLong(1);
          pageIds.add(docId);
        }
      }

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Executed query\n  {}\nwith results:\n  {}", sqlStatement, pageIds);
      }

      // The query's ORDER BY is kept, because the list is filled in result order.
      return new IdsOnlyPageIdIterator(pageIds);
    }

  }

  /**
   * Implements the {@link ConnectionCallback} against the {@link #sqlStatement5}.
   */
  private final class ConnectionCallbackImpl
      extends AbstractAoConnectionCallback
  {
    /**
     * {@inheritDoc}
     */
    @Override
    public PageIdIterator execute(final Connection connection) throws IllegalStateException
    {
      try
      {
        final PageIdIterator iterator = createIterator(connection, sqlStatement5);

        // A null version 4 statement or a non-empty version 5 result ends here, and version 4 is
        // never queried.
        if (sqlStatement4 == null || iterator.hasNext())
        {
          iterator.reinit();
          return iterator;
        }
        else
        {
          // no entries found in projectdoc 5 tables, but sqlStatement4 != null
          try
          {
            return createIterator(connection, sqlStatement4);
          }
          catch (final SQLException | RuntimeException e)
          {
            if (LOG.isWarnEnabled())
            {
              LOG.warn("Cannot read page IDs from projectdoc 4 document table and projectdoc 5 table exists, but is empty."
                    + "\nRoot cause: " + e.getMessage());
            }

            // If version 4 fails, the empty version 5 iterator is returned instead of raising an
            // error.
            return iterator;
          }
        }
      }
      catch (final SQLException | RuntimeException e)
      {
        final String message =
              "Cannot read page IDs from projectdoc 5 document table."
                    + " Not checking if projectdoc 4 table exists"
                    + " since projectdoc 5 table must exist (and may be empty): " + e.getMessage();
        if (LOG.isWarnEnabled())
        {
          LOG.warn(message, e);
        }

        // A version 5 failure is fatal, because that table must always exist even when empty.
        throw new IllegalStateException(message, e);
      }
    }
  }

  /**
   * Provides the callback used to create the iterator.
   *
   * @return the callback.
   */
  protected ConnectionCallback<PageIdIterator>  createCallback()
  {
    return new ConnectionCallbackImpl();
  }

  /**
   * Provides all pages to this iterator.
   *
   * @return the iterator to iterate over all pages.
   * @throws IllegalStateException if an error occurres while retrieving the page
   *           IDs.
   */
  @Override
  public Iterator<Page> iterator() throws IllegalStateException
  {
    // The query runs only once per instance; later calls reuse the loaded IDs and just restart
    // iteration.
    if (pageIdIterator == null)
    {
      try
      {
        final TransactionalExecutor readOnly =
              transactionalExecutorFactory.createReadOnly();
        // The IDs are read in a new read-only transaction.
        final TransactionalExecutor transactionalExecutor = readOnly.newTransaction();
        pageIdIterator = transactionalExecutor.execute(createCallback());
      }
      catch (final RuntimeException e)
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn("Failed to create page identifier iterator: " + e.getMessage(), e);
        }

        // The failure is logged here and still passed on to the caller.
        throw e;
      }
    }
    else
    {
      // Pages are looked up again on each pass, so a second pass reflects deletions and version
      // changes made since.
      pageIdIterator.reinit();
    }

    return pageIdIterator;
  }

  /**
   * Tests whether storages with pages can be found that are accepted by the
   * {@link #filter}.
   *
   * @return {@code true} if processable pages are found, {@code false}
   *         otherwise.
   */
  @Override
  public boolean test()
  {
    try
    {
      final Iterator<Page> iterator = iterator();
      // The first hasNext may look up pages until one is accepted, so this test can be costly.
      if (!iterator.hasNext())
      {
        return false;
      }

      return true;
    }
    catch (final IllegalStateException e)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Failed to read projectdoc documents from the projectdoc tables: "
              + e.getMessage() + "\n   Root cause: " + e.getCause().getMessage());
      }

      return false;
    }
  }

  // --- test -----------------------------------------------------------------
}
