package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.event.events.content.pagehierarchy.AbstractPageHierarchyEvent;
import com.atlassian.confluence.pages.Page;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects long running tasks by comparing the current thread's name to fixed task names.
 */
public final class PageHierarchyUtils {
  // ********************************* Fields *********************************

  // --- constants --------------------------------------------------------

  private static final String LONG_RUNNING_TASK_COPY_PAGE_HIERARCHY_LONG_RUNNING_TASK =
      "Long running task: Copy page hierarchy long running task";

  private static final String LONG_RUNNING_TASK_SPACE_REMOVAL_LONG_RUNNING_TASK =
      "Long running task: Space removal long running task";

  private static final String LONG_RUNNING_TASK_DELETE_PAGE_HIERARCHY_LONG_RUNNING_TASK =
      "Long running task: Delete page hierarchy long running task";

  private static final Logger LOG =
      LoggerFactory.getLogger(PageHierarchyUtils.class);

  /**
   * Unmodifiable, so the set of names cannot change after class load.
   */
  private static final Set<String> LONG_RUNNING_TASK_NAMES;

  static {
    Set<String> namesSet = new HashSet<String>();
    namesSet.add(LONG_RUNNING_TASK_DELETE_PAGE_HIERARCHY_LONG_RUNNING_TASK);
    namesSet.add(LONG_RUNNING_TASK_SPACE_REMOVAL_LONG_RUNNING_TASK);
    namesSet.add(LONG_RUNNING_TASK_COPY_PAGE_HIERARCHY_LONG_RUNNING_TASK);
    LONG_RUNNING_TASK_NAMES = Collections.unmodifiableSet(namesSet);
  }

  // ****************************** Constructors ******************************

  private PageHierarchyUtils() {
    // prevent instantiation of utility class
  }

  // ********************************* Methods ********************************

  // --- business ---------------------------------------------------------

  /**
   * Checks if the current thread is one of the threads used to execute long
   * running tasks on page hierarchies or spaces.
   * 
   * @return <code>true</code> if the current thread is one of the threads used
   *         to execute long running tasks.
   */
  public static boolean isHierarchyContext() {
    final String actualName = Thread.currentThread().getName();

    // The match must be exact: a thread whose name only contains one of these names is not in
    // hierarchy context.
    final boolean isMatch = LONG_RUNNING_TASK_NAMES.contains(actualName);
    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "The current thread '{}' is " + (isMatch ? "" : "not ")
              + "in hierarchy context: {}",
          actualName, LONG_RUNNING_TASK_NAMES);
    }

    return isMatch;
  }

  public static boolean isDeletePageHierarchyContext() {
    return isRunningInThreadNamed(
        LONG_RUNNING_TASK_DELETE_PAGE_HIERARCHY_LONG_RUNNING_TASK);
  }

  static boolean isSpaceRemoveContext() {
    return isRunningInThreadNamed(
        LONG_RUNNING_TASK_SPACE_REMOVAL_LONG_RUNNING_TASK);
  }

  public static boolean isCopyPageHierarchyContext() {
    return isRunningInThreadNamed(
        LONG_RUNNING_TASK_COPY_PAGE_HIERARCHY_LONG_RUNNING_TASK);
  }

  private static boolean isRunningInThreadNamed(final String expectedName) {
    final String actualName = Thread.currentThread().getName();

    // expectedName comes first in equals, so a null thread name just gives false.
    final boolean isMatch = expectedName.equals(actualName);
    if (LOG.isDebugEnabled()) {
      LOG.debug("The current thread '{}' is " + (isMatch ? "" : "not ")
          + "a match with '{}'.", actualName, expectedName);
    }

    return isMatch;
  }

  static void checkPageHierarchyContextIsDelete() {
    if (!PageHierarchyUtils.isDeletePageHierarchyContext()) {
      logPageHierarchyWarning(
          LONG_RUNNING_TASK_DELETE_PAGE_HIERARCHY_LONG_RUNNING_TASK);
    }
  }

  static void checkPageHierarchyContextIsCopy() {
    if (!PageHierarchyUtils.isCopyPageHierarchyContext()) {
      logPageHierarchyWarning(
          LONG_RUNNING_TASK_COPY_PAGE_HIERARCHY_LONG_RUNNING_TASK);
    }
  }

  static void checkPageHierarchyContextIsSpaceRemove() {
    if (!PageHierarchyUtils.isSpaceRemoveContext()) {
      logPageHierarchyWarning(
          LONG_RUNNING_TASK_SPACE_REMOVAL_LONG_RUNNING_TASK);
    }
  }

  /**
   * Only logs a warning; the caller goes on whether the thread name matches or not.
   */
  private static void logPageHierarchyWarning(
      final String longRunningTaskCopyPageHierarchyLongRunningTask) {
    final String name = Thread.currentThread().getName();
    LOG.warn(
        "Expected context named '{}' is actually named '{}'. This signals an "
            + "issue for the projectdoc Toolbox to recognize contexts of "
            + "long running tasks. You will probably experience performance "
            + "issues and you may encounter errors on pages handled in this "
            + "context or pages that refer to pages in this context.",
        longRunningTaskCopyPageHierarchyLongRunningTask, name);
  }

  /**
   * Calculates the root page of a copied page tree based on an
   * {@link AbstractPageHierarchyEvent} and the list of children. If a child
   * has the event's target page as its parent, that child is returned,
   * otherwise the target page.
   * 
   * @param event
   *          the event holding the parent page.
   * @param children
   *          the list of children.
   * @return the actual parent page holding the copied page tree.
   */
  static Page calcCopyTreeRoot(final AbstractPageHierarchyEvent event,
      final List<Page> children) {
    // Null when the event has no target page; then null is returned.
    Page copyTreeRoot = event.getTargetPage();
    if (copyTreeRoot != null) {
      final long copyTreeRootId = copyTreeRoot.getId();
      if (!children.isEmpty()) {
        // The first child whose parent is the target page wins; if none matches, or the list is
        // empty, the target page itself is returned.
        for (final Page chlid : children) {
          final Page childsPArent = chlid.getParent();
          if (childsPArent != null && copyTreeRootId == childsPArent.getId()) {
            return chlid;
          }
        }
      }
    }

    return copyTreeRoot;
  }
}
