/*
 * Resolves the task references recorded for a space into live long-running tasks, and renders
 * tasks as text or HTML. The store service looks references up by space key. Each reference is
 * then turned into a user and a task id, and the task manager is asked for that user's task. The
 * static toString and toHtml helpers format a single task, and the macro uses toHtml to build its
 * page output.
 */
package de.cytetix.projectdoc.atlassian.confluence.service.tasktracker;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read task information for the creation with projectdoc.
 */
public class CreationTracker implements CreationTrackerService
{
  // ********************************* Fields *********************************

  /**
   * Access to the logging framework.
   */
  private static final Logger LOG = LoggerFactory.getLogger(CreationTracker.class);

  private final LongRunningTaskManager longRunningTaskManager;
  private final CreationTrackerStoreService trackerService;
  /**
   * Turns the user name stored in a reference into a User, because the task manager looks tasks up
   * per user.
   */
  private final UserAccessor userManager;

  // ****************************** Initializer *******************************

  public CreationTracker(final LongRunningTaskManager longRunningTaskManager,
      final CreationTrackerStoreService trackerService,
      final UserAccessor userManager)
  {
    this.longRunningTaskManager = longRunningTaskManager;
    this.trackerService = trackerService;
    this.userManager = userManager;
  }

  // ********************************* Methods ********************************

  // --- interface ------------------------------------------------------------

  @Override
  public List<TaskReference> fetchTaskReferences(final Space space)
  {
    final String spaceKey = space.getKey();

    final List<TaskReference> ids = trackerService.fetchTaskReferences(spaceKey);
    return ids;
  }

  @Override
  public List<TaskReference> fetchTaskReferences(final Page page)
  {
    // A null page yields an immutable empty list instead of reaching the store.
    if (page != null)
    {
      final Space space = page.getSpace();
      return fetchTaskReferences(space);
    }

    return Collections.emptyList();
  }

  @Override
  public List<LongRunningTask> getTaskInformation(
      final List<TaskReference> references)
  {
    // Sized to the reference count, which is the upper bound of the result, since references can
    // be dropped.
    final List<LongRunningTask> tasks = new ArrayList<>(references.size());

    for (final TaskReference reference : references)
    {
      final String userId = reference.getUserId();
      final User user = userManager.getUserByName(userId);
      // References whose user name no longer resolves are skipped without any logging.
      if (user != null)
      {
        final String taskIdString = reference.getTaskId();
        // The stored task id string is turned back into a LongRunningTaskId for the manager
        // lookup.
        final LongRunningTaskId taskId =
            LongRunningTaskId.valueOf(taskIdString);
        final LongRunningTask task =
            longRunningTaskManager.getLongRunningTask(user, taskId);
        // A null task is left out and only noted at debug level, so the result can be shorter than
        // the input list.
        if (task != null)
        {
          tasks.add(task);
        }
        else
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Cannot read task for reference: " + reference);
          }
        }
      }
    }

    return tasks;
  }

  // --- object basics --------------------------------------------------------

  public static final String toString(final LongRunningTask task)
  {
    // Produces "status: elapsed / remaining - N%", so a task that is 40 percent complete ends with
    // "- 40%".
    final StringBuilder buffer = new StringBuilder(32);
    buffer.append(task.getCurrentStatus()).append(": ")
        .append(task.getPrettyElapsedTime()).append(" / ")
        .append(task.getPrettyTimeRemaining()).append(" - ")
        .append(task.getPercentageComplete()).append('%');
    return buffer.toString();
  }

  public static String toHtml(final I18NBean i18n, final LongRunningTask task)
  {
    final StringBuilder buffer = new StringBuilder(256);
    toHtml(i18n, buffer, task);
    return buffer.toString();
  }

  /**
   * Appends one table row with both label and value passed through EncodingUtils.htmlEncode, and
   * returns the same buffer so calls can be chained.
   */
  private static StringBuilder renderRow(final StringBuilder buffer,
      final String label, final String value)
  {
    return buffer.append("<tr><th>").append(EncodingUtils.htmlEncode(label))
        .append("</th><td>").append(EncodingUtils.htmlEncode(value))
        .append("</td></tr>\n");
  }

  public static void toHtml(final I18NBean i18n, final StringBuilder buffer,
      final LongRunningTask task)
  {
    // The task name is encoded for the heading and appears again as the first table row.
    buffer.append("<h2>").append(EncodingUtils.htmlEncode(task.getName()))
        .append("</h2>\n");
    buffer.append("<table>");

    // Each row label is read from the given I18NBean by a fixed message key, so the captions
    // depend on the bean the caller supplies.
    renderRow(buffer,
        i18n.getText("de.cytetix.projectdoc.service.tasktracker.name"),
        task.getName());
    renderRow(buffer,
        i18n.getText("de.cytetix.projectdoc.service.tasktracker.status"),
        task.getCurrentStatus());
    renderRow(buffer,
        i18n.getText("de.cytetix.projectdoc.service.tasktracker.elapsedTime"),
        task.getPrettyElapsedTime());
    renderRow(buffer,
        i18n.getText("de.cytetix.projectdoc.service.tasktracker.remainingTime"),
        task.getPrettyTimeRemaining());
    // The percentage gets a literal percent sign, so 75 becomes "75%".
    renderRow(buffer,
        i18n.getText("de.cytetix.projectdoc.service.tasktracker.completion"),
        task.getPercentageComplete() + "%");
    // Heading and table have no enclosing element, so repeated calls into one buffer produce
    // consecutive sections, which is how the macro lists several tasks.
    buffer.append("</table>");
  }
}
