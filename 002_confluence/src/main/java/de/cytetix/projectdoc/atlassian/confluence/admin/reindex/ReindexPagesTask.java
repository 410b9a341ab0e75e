/*
 * Wraps a page reindex in a Confluence long-running task. It builds a ReindexContext on the task's
 * own progress meter, so totals and counts set by the Reindexer appear directly in the task's
 * progress. The reindex runs with the task's user as the thread's authenticated user when none is
 * set. On success or failure a summary with processed and total page counts is written, and
 * failures are rethrown as RuntimeException.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.reindex;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task to reindex all pages.
 *
 */
public class ReindexPagesTask
    extends ConfluenceAbstractLongRunningTask
{
  // ********************************* Fields *********************************

  private final static Logger LOG =
      LoggerFactory.getLogger(ReindexPagesTask.class);

  private final ConfluenceUser user;

  private final ReindexConfig config;

  private final Reindexer reindexer;

  // ***************************** Initialization *****************************

  public ReindexPagesTask(final ConfluenceUser user, final ReindexConfig config,
                          final Reindexer reindexer)
  {
    this.user = user;
    this.config = config;
    this.reindexer = reindexer;
  }

  // **************************** Business Methods ****************************

  @Override
  public String getName()
  {
    return config.getName();
  }

  @Override
  protected void runInternal()
  {
    // Sharing the inherited progress meter lets the reindexer's page total and counter feed both
    // the progress display and the messages below.
    final ReindexContext context = new ReindexContext(progress, config);

    final boolean requiredUserSupply = supplyUser();
    try
    {
      reindexer.reindexPages(context);
      // For example, after 10 of 10 pages for the space key DOC the status reads "Processed
      // successfully 10 / 10 pages reindexing [DOC]".
      final String message = "Processed successfully "
              + context.getProcessedPageCount() + " / " + context.getPageTotal()
              + " pages reindexing "+ config.toString();
      progress.setStatus(message);
      progress.setPercentage(100);
      progress.setCompletedSuccessfully(true);
      if (LOG.isDebugEnabled())
      {
        LOG.debug(message);
      }
    }
    catch (final Exception e)
    {
      // The counts show how far the run got before failing, for example 4 / 10.
      final String message = "Reindex for " + config.toString()
          + " failed after processing " + context.getProcessedPageCount()
          + " / " + context.getPageTotal()
          + " pages: " + e.getMessage();
      progress.setStatus(message);
      progress.setCompletedSuccessfully(false);
      if (LOG.isErrorEnabled())
      {
        LOG.error(message, e);
      }
      throw new RuntimeException("Failed reindex " + config.toString()
          + " after processing " + context.getProcessedPageCount() + " / " +
          context.getPageTotal() + ": " + e.getMessage(), e);
    }
    finally
    {
      // Clears the user only if supplyUser set it, so a thread that already had a user keeps it.
      if (requiredUserSupply)
      {
        AuthenticatedUserThreadLocal.set(null);
      }
    }
  }

  /**
   * Returns true only when it installed the task's user on a thread that had none.
   */
  private boolean supplyUser()
  {
    if (null == AuthenticatedUserThreadLocal.get())
    {
      AuthenticatedUserThreadLocal.set(user);
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public String toString()
  {
    return config.toString();
  }
}
