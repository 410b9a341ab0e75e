/*
 * Runs as a Confluence long-running task that waits for a given reindex task to finish and then
 * refreshes the projectdoc document cache of spaces, one root page tree at a time. The task first
 * makes sure the thread has an authenticated user, polls the reindex task every five seconds, then
 * walks either the configured space keys or every current space. A space is refreshed only if the
 * user may administer it and it is indexable and not archived. Progress goes to the inherited
 * progress meter, and a failure is logged and rethrown as a RuntimeException.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.reindex;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;

import de.cytetix.projectdoc.atlassian.confluence.tools.cache.CacheRefreshConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.DocumentCacheRefreshService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.longrun.LongRunningTaskResult;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task to refresh the documents of spaces after a reindex task has
 * completed.
 */
public class RefreshSpacesTask
    extends ConfluenceAbstractLongRunningTask
{
  // ********************************* Fields *********************************

  private final static Logger LOG =
      LoggerFactory.getLogger(RefreshSpacesTask.class);

  private final ProjectdocUser user;

  private final CacheRefreshConfig config;

  private final LongRunningTaskManager longRunningTaskManager;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final DocumentCacheRefreshService cacheRefreshService;

  /**
   * Keys are processed in the given order; a key whose space lookup returns null is skipped.
   */
  private final String[] spaceKeys;

  /**
   * Identifies the reindex task this refresh waits for before it touches any space.
   */
  private final LongRunningTaskResult reindexResult;

  // ***************************** Initialization *****************************

  public RefreshSpacesTask(final ProjectdocUser user,
      final CacheRefreshConfig config,
      final LongRunningTaskManager longRunningTaskManager,
      final SpaceManager spaceManager, final PageManager pageManager,
      final DocumentCacheRefreshService cacheRefreshService,
      final String[] spaceKeys, final LongRunningTaskResult reindexResult)
  {
    this.user = user;
    this.config = config;
    this.longRunningTaskManager = longRunningTaskManager;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.cacheRefreshService = cacheRefreshService;
    // A null array becomes an empty one, so getName and runInternal check only the length; an
    // empty array means all current spaces.
    this.spaceKeys = spaceKeys != null ? spaceKeys : new String[0];
    this.reindexResult = reindexResult;
  }

  // **************************** Business Methods ****************************

  @Override
  public String getName()
  {
    if (spaceKeys.length != 0)
    {
      return "Reindex projectdoc documents on spaces: "
          + Arrays.toString(spaceKeys);
    }
    else
    {
      return "Reindex projectdoc documents on all spaces.";
    }
  }

  @Override
  protected void runInternal()
  {
    // Remembered so the finally block clears the thread-local user only when this task set it,
    // leaving a user set by the caller in place.
    final boolean requiredUserSupply = supplyUser();
    try
    {
      // Blocks until the reindex task reports completion, so refreshing does not start while that
      // reindex is still running.
      busyWait(reindexResult);
      if (spaceKeys.length == 0)
      {
        // With no keys given, every space with current status is processed.
        @SuppressWarnings("unchecked")
        final List<String> keys = spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT);
        for (final String spaceKey : keys)
        {
          final Space space = spaceManager.getSpace(spaceKey);
          if (space != null)
          {
            refreshSpace(config, space);
          }
        }
      }
      else
      {
        for (final String spaceKey : spaceKeys)
        {
          final Space space = spaceManager.getSpace(spaceKey);
          if (space != null)
          {
            refreshSpace(config, space);
          }
        }
      }
      // The 100 percent mark is set only after all spaces have been handled; no intermediate
      // percentage is reported here.
      final String message = "Processed successfully all spaces.";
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
      final String message = "Refresh for " + config.toString() + " failed.";
      progress.setStatus(message);
      progress.setCompletedSuccessfully(false);
      if (LOG.isErrorEnabled())
      {
        LOG.error(message, e);
      }
      // Rethrown after the progress meter shows failure, with the config and the cause message in
      // the text, so callers of the task see the error too.
      throw new RuntimeException(message + ": " + e.getMessage(), e);
    }
    finally
    {
      if (requiredUserSupply)
      {
        AuthenticatedUserThreadLocal.set(null);
      }
    }
  }

  /**
   * Fetches the reindex task afresh from the task manager on each round, sleeping five seconds
   * between checks; an interrupt only shortens one wait and the loop goes on until the task is
   * complete.
   */
  private void busyWait(final LongRunningTaskResult result)
  {
    final ConfluenceUser confluenceUser = user.getUser();
    final LongRunningTaskId taskId = result.getId();
    LongRunningTask task = longRunningTaskManager.getLongRunningTask(confluenceUser, taskId);
    while (!task.isComplete())
    {
      try
      {
        Thread.sleep(5000);
      }
      catch (InterruptedException e)
      {
        // keep polling until the task is complete
      }
      task = longRunningTaskManager.getLongRunningTask(confluenceUser, taskId);
    }
  }

  /**
   * Refreshes each top-level page tree of a space the user may administer and that is indexable
   * and not archived; other spaces are skipped without a message.
   */
  private void refreshSpace(final CacheRefreshConfig refreshConfig,
      final Space space)
  {
    if (space != null && user.hasPermissionsToAdminister(space))
    {
      if (space.isIndexable() && !space.isArchived())
      {
        @SuppressWarnings("unchecked")
        final List<Page> rootPages = pageManager.getPages(space, true);
        for (final Page rootPage : rootPages)
        {
          // Each page is reloaded by id, and only pages without a parent start a tree refresh, so
          // every refresh starts at a root page.
          final Page refreshedPage = pageManager.getPage(rootPage.getId());
          if (null == refreshedPage.getParent())
          {
            cacheRefreshService.refreshTree(refreshConfig, refreshedPage);
          }
        }
      }
    }
  }

  /**
   * Installs the task's user as authenticated user only when the thread has none, and reports
   * whether it did so.
   */
  private boolean supplyUser()
  {
    if (null == AuthenticatedUserThreadLocal.get())
    {
      AuthenticatedUserThreadLocal.set(user.getUser());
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
