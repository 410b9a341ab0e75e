package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for the data bases. Since this plugin currently supports
 * two versions of the database tables, the base class provides some helper
 * methods to query the version 4 and version 5 tables for the page IDs to
 * migrate or invalidate.
 */
public abstract class AbstractAo4And5ConfluencePageIterator
    extends AbstractAoConfluencePageIterator
{
  // --- members --------------------------------------------------------------

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(AbstractAo4And5ConfluencePageIterator.class);


  // --- constructors ---------------------------------------------------------

  /**
   * Default constructor.
   *
   * @param txManager the service to manage transactions.
   * @param transactionalExecutorFactory the transactional executor factory to
   *          use.
   * @param sqlStatement5 the query for iterating over the page IDs that need to
   *          be updated with the version 5 DB table.
   * @param sqlStatement4 the query for iterating over the page IDs that need to
   *          be updated with the version 4 DB table.
   * @param filter the filter to apply to the pages returned by the iterator.
   */
  protected AbstractAo4And5ConfluencePageIterator(final TxManagedService txManager,
                                         final TransactionalExecutorFactory transactionalExecutorFactory,
                                         final String sqlStatement5,
                                         final @Nullable String sqlStatement4,
                                         final PageFilter filter)
  {
    super(txManager, transactionalExecutorFactory, sqlStatement5, sqlStatement4, filter);
  }


  // --- object ---------------------------------------------------------------

  // --- templates ------------------------------------------------------------

  // --- business -------------------------------------------------------------

  /**
   * Adopts the page id iterator to a potential extended version to use for the
   * version 5 table.
   *
   * @param pageIds the page IDs found while iterating the result set of the
   *          version 5 table using the {@link #sqlStatement5} SQL query.
   * @return the iterator of page IDs read from the version 5 table.
   */
  protected abstract PageIdIterator processPageIterator5(PageIdIterator pageIds);

  // --- get&set --------------------------------------------------------------

  // --- inner classes --------------------------------------------------------
  // --- static inner classes -------------------------------------------------

  protected abstract class AbstractConnectionCallbackImpl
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
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Creating page iterator for version 5 table using: {}", sqlStatement5);
        }

        // The version 5 query runs first; its iterator is probed with hasNext before deciding
        // whether the version 4 table is needed at all.
        PageIdIterator iterator = createIterator(connection, sqlStatement5);
        if (!iterator.hasNext()) // don't access sql4 if it's not required
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("No entries found in version 5 table.");
          }

          // A null version 4 statement means there is nothing to fall back to, so an empty version
          // 5 result yields an empty iterator.
          if (sqlStatement4 != null)
          {
            try
            {
              if (LOG.isDebugEnabled())
              {
                LOG.debug("Creating page iterator for version 4 table using: {}", sqlStatement4);
              }

              // Any rows from the version 4 table are returned unchanged, without going through
              // processPageIterator5.
              return createIterator(connection, sqlStatement4);
            }
            catch (final SQLException | RuntimeException e)
            {
              // A failing version 4 query is only logged and never rethrown, because a missing
              // version 4 table just means nothing is to migrate.
              if (LOG.isWarnEnabled())
              {
                final Throwable rootCause = e.getCause();
                LOG.warn(
                      "There is no version 4 table to migrate or reading from this table failed."
                            + e.getMessage()
                            + (rootCause != null
                                  ? "\n  Please check the following root cause. If there is no table with projectdoc documents in version 4, then nothing is to migrate. The root cause is: "
                                        + e.getCause().getMessage()
                                  : ""));
              }
            }
          }

          // Reached when version 5 is empty and version 4 is absent or failed; the iterator that
          // was probed is replaced by a fresh empty one.
          iterator = createEmptyIterator();
        }
        else
        {
          // Only a non-empty version 5 result is passed to the subclass hook, restarted so the
          // page found by the probe is not skipped.
          iterator.reinit();
          iterator = processPageIterator5(iterator);
        }

        return iterator;
      }
      catch (final SQLException | RuntimeException e)
      {
        final String message =
              "Cannot read page IDs from projectdoc 5 document table: " + e.getMessage();
        if (LOG.isWarnEnabled())
        {
          LOG.warn(message, e);
        }

        // Failures on the version 5 table are fatal and become an IllegalStateException, the only
        // exception execute declares.
        throw new IllegalStateException(message, e);
      }
    }
  }

  // --- test -----------------------------------------------------------------
}
