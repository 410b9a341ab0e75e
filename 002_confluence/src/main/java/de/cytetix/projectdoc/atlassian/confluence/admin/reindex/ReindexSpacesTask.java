/*
 * Runs a reindex of projectdoc content as a Confluence long-running task, handing the work to a
 * Reindexer and reporting the outcome through the inherited progress object. runInternal wraps
 * progress and config in a ReindexContext. If the thread has no authenticated user, it binds the
 * configured one, and it clears that binding afterwards only in that case. On success it marks
 * progress complete at 100 percent. On failure it records the processed and total page counts in
 * the status and log, then rethrows the exception wrapped in a RuntimeException.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.reindex;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task executed in the background to reindex projectdoc spaces.
 *
 * @see ReindexConfig
 */
public class ReindexSpacesTask
    extends ConfluenceAbstractLongRunningTask
{
  /**
   * The logger for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ReindexSpacesTask.class);

  /**
   * The user bound as thread owner when the running thread has none; if it is null, the
   * thread-local is still set, to null.
   */
  private final ConfluenceUser user;

  private final ReindexConfig config;

  private final Reindexer reindexer;

  /**
   * Initializes this task.
   *
   * @param config
   *          the options on which to reindex.
   */
  public ReindexSpacesTask(final ConfluenceUser user,
      final ReindexConfig config, final Reindexer reindexer)
  {
    this.user = user;
    this.config = config;
    this.reindexer = reindexer;
  }

  @Override
  public String getName()
  {
    return config.getName();
  }

  protected void runInternal()
  {
    // The context shares this task's progress object, so status and page counts written by the
    // Reindexer end up on the progress this task reports.
    final ReindexContext context = new ReindexContext(progress, config);

    // This must happen before reindexing so that code run by the Reindexer sees an authenticated
    // user; the returned flag decides whether the finally block clears it.
    final boolean requiredUserSupply = supplyUser();
    try
    {
      reindexer.reindexSpace(context);

      final String message =
          "Processed successfully " + context.getProcessedPageCount() + " / "
              + context.getPageTotal() + " pages reindexing " + config.toString();
      // The message uses the context's processed and total counts, for example "Processed
      // successfully 12 / 15 pages reindexing ..."; it replaces any status the Reindexer set.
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
      final String message =
          "Reindex for " + config.toString() + " failed after processing "
              + context.getProcessedPageCount() + " / " + context.getPageTotal()
              + " pages: " + e.getMessage();
      progress.setStatus(message);
      progress.setCompletedSuccessfully(false);
      if (LOG.isErrorEnabled())
      {
        LOG.error(message, e);
      }
      // rethrow exception for long running tasks system to mark the
      // task as error.
      throw new RuntimeException("Failed reindex " + config.toString()
          + " after processing " + context.getProcessedPageCount() + " / "
          + context.getPageTotal() + ": " + e.getMessage(), e);
    }
    finally
    {
      if (requiredUserSupply)
      {
        // Remove user to avoid issues with pooled threads.
        AuthenticatedUserThreadLocal.set(null);
      }
    }
  }

  /**
   * Returns true only when no user was bound and this method bound the configured one. An existing
   * user is left in place and false is returned, so runInternal never clears a user it did not
   * set.
   */
  private boolean supplyUser()
  {
    final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
    if (null == currentUser)
    {
      if (LOG.isDebugEnabled())
      {
        if (user != null)
        {
          LOG.debug("Currently no user is set for Reindex Spaces Task. "
              + "Therefore the user '{}' is set as thread owner.", user.getName());
        }
        else
        {
          LOG.debug("Currently no user is set for Reindex Spaces Task. "
              + "Since no user is specified, this cannot be fixed.");
        }
      }

      // Set the user thread local to run the task as the specified user.
      AuthenticatedUserThreadLocal.set(user);

      return true;
    }
    else if (LOG.isDebugEnabled())
    {
      LOG.debug("The Reindex Spaces Task us run with user '{}'.",
          currentUser.getName());
    }
    return false;
  }

  @Override
  public String toString()
  {
    return config.toString();
  }
}
