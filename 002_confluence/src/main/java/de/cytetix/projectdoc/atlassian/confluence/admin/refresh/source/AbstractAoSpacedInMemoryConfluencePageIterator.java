package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.AcceptAllPageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups the pages extracted from the data base tables by space keys and
 * iterates over all pages space by space in the given order of space keys.
 */
public abstract class AbstractAoSpacedInMemoryConfluencePageIterator
    extends AbstractAo4And5ConfluencePageIterator
{
  // --- members --------------------------------------------------------------

  /**
   * The logger.
   */
  private static final Logger LOG =
        LoggerFactory.getLogger(AbstractAoSpacedInMemoryConfluencePageIterator.class);

  /**
   * The ordered list of space keys that defines the order in which pages are
   * processed.
   */
  private final List<String> spaceKeys;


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
   * @param namespaceKey the name of the property holding the space key; it
   *          replaces each '?' in the queries.
   * @param spaceKeys the ordered list of space keys that are considered while
   *          processing the pages.
   */
  protected AbstractAoSpacedInMemoryConfluencePageIterator
        (final TxManagedService txManager,
         final TransactionalExecutorFactory transactionalExecutorFactory,
         final String sqlStatement5,
         final @Nullable String sqlStatement4,
         final String namespaceKey,
         final List<String> spaceKeys)
  {
    // Every '?' in both statements becomes the quoted property name, so they are not used as JDBC
    // parameters; for example, name it'x becomes it''x.
    super(txManager, transactionalExecutorFactory,
          StringUtils.replace(sqlStatement5, "?", escapeSql(namespaceKey)),
          StringUtils.replace(sqlStatement4, "?", escapeSql(namespaceKey)),
          AcceptAllPageFilter.INSTANCE);

    // The list is stored as given; its order decides the order of spaces, and keys not in it are
    // never visited.
    this.spaceKeys = spaceKeys;

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Sort order of spaces is {}", spaceKeys);
    }
  }

  private static String escapeSql(String value)
  {
    // Doubles single quotes so that the property name stays inside the SQL string literal it
    // replaces.
    return StringUtils.replace(value, "'", "''");
  }

  // --- object ---------------------------------------------------------------

  // --- templates ------------------------------------------------------------

  // --- business -------------------------------------------------------------

  // --- get&set --------------------------------------------------------------

  // --- inner classes --------------------------------------------------------
  // --- static inner classes -------------------------------------------------

  /**
   * Iterates over all page IDs belonging to a space in the order given by the
   * ordered list of space keys.
   */
  protected final class SpacedPageIdIterator extends AbstractPageIdIterator
  {
    /**
     * The pages mapped by their space keys.
     */
    private final Map<String, List<Long>> pageIdMappedBySpaces;

    /**
     * The iterator over the ordered list of space keys.
     */
    private Iterator<String> spaceIterator;

    /**
     * The ierator over all page IDs for a particular space key.
     */
    private Iterator<Long> pageIterator;

    public SpacedPageIdIterator(
        final Map<String, List<Long>> pageIdMappedBySpaces)
    {
      this.pageIdMappedBySpaces = pageIdMappedBySpaces;
      // Iteration starts with an empty page iterator, so the first hasNext moves straight to the
      // first space key.
      this.spaceIterator = spaceKeys.iterator();
      this.pageIterator = Collections.emptyIterator();
    }

    @Override
    public void reinit()
    {
      this.spaceIterator = spaceKeys.iterator();
      this.pageIterator = Collections.emptyIterator();

      super.reinit();
    }

    @Override
    public boolean hasNext()
    {
      // iterate over pages in current space key
      while (pageIterator.hasNext())
      {
        final Long pageId = pageIterator.next();

        // As with the ID-only iterator, deleted, outdated or filtered pages are skipped one at a
        // time.
        nextPage = txManager.getPage(pageId.longValue());

        // check if current page still exists and is the latest version
        if (nextPage != null)
        {
          if (nextPage.isLatestVersion())
          {
            if (filter.accept(nextPage))
            {
              if (LOG.isTraceEnabled())
              {
                LOG.trace("Page {}.{}:{} has been accepted for processing.",
                   nextPage.getSpaceKey(), nextPage.getDisplayTitle(), nextPage.getId());
              }

              return true;
            }
            else
            {
              if (LOG.isDebugEnabled())
              {
                LOG.debug("Page {}.{}:{} was filtered and is not processed: {}",
                   nextPage.getSpaceKey(), nextPage.getDisplayTitle(), nextPage.getId(),
                   AbstractAoSpacedInMemoryConfluencePageIterator.this.filter);
              }
            }
          }

          // Cleared so that a rejected page is never returned by a later next call.
          nextPage = null;
        }
      }

      // iterate over pages of further space keys
      while (spaceIterator.hasNext())
      {
        final String spaceKey = spaceIterator.next();

        // Space keys with no matching rows give null here and are only logged.
        final List<Long> pageIdList = pageIdMappedBySpaces.get(spaceKey);
        if (pageIdList != null)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Starting processing pages for space key {}: {}",
                  spaceKey, pageIdList);
          }
          pageIterator = pageIdList.iterator();

          // Recursion handles a space whose pages are all rejected by moving on to the next key;
          // the depth grows by one per such space.
          return hasNext(); // (recursive) iteration over all spaces and pages
        }

        if (LOG.isDebugEnabled())
        {
          LOG.debug("Found no pages to process for space key {}!"
                + " Please check if that space exists and if it requires a rebuild.",
                spaceKey);
        }
      }

      // False only after every listed space key has been used up.
      return false;
    }
  }

  /**
   * Iterates over the result set of the {@link #sqlStatement5} and groups it by
   * space keys to iterate over.
   */
  private final class ConnectionCallbackImpl
      extends AbstractConnectionCallbackImpl
  {
    /**
     * {@inheritDoc}
     */
    @Override
    protected PageIdIterator createIterator
        (final Connection connection, final String sqlStatement)
        throws SQLException, IllegalStateException
    {
      // As in the base callback, waits for the active objects tables before running the query.
      txManager.waitForAoInitNoTx();

      final Map<String, List<Long>> pageIdMappedBySpaces = new HashMap<>();

      try (PreparedStatement statement = connection.prepareStatement(sqlStatement);
           ResultSet result = statement.executeQuery())
      {
        while (result.next())
        {
          final long docId = result.getLong(1);
          // Column 3 holds the space key in both spaced statements; a null key becomes its own
          // group, which no entry in the space key list can select.
          final String spaceKey = result.getString(3);

          // Each new space gets a list sized for many IDs; insertion keeps the SQL ancestor
          // ordering inside each space.
          final List<Long> pageIdList = pageIdMappedBySpaces
              .computeIfAbsent(spaceKey, k -> new ArrayList<>(999999));
          pageIdList.add(docId);
        }
      }

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Executed query\n  {}\nwith results:\n  {}", sqlStatement, pageIdMappedBySpaces);
      }

      // The grouping is held fully in memory; the order of spaces comes from spaceKeys, not from
      // the map.
      return new SpacedPageIdIterator(pageIdMappedBySpaces);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ConnectionCallback<PageIdIterator> createCallback()
  {
    // Swaps in the grouping callback, which inherits the version 5 and version 4 fallback of the
    // parent.
    return new ConnectionCallbackImpl();
  }

  // --- test -----------------------------------------------------------------
}
