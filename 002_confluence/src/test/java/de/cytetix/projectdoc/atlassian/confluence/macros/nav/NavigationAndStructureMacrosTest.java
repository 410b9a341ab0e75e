/*
 * Before the tests, starts a host for space NAV, adds a team label to the space, starts a
 * long-running task and records it as tracked for admin in NAV, and posts Step One again from its
 * file so the page is edited once more. The tests then view pages of the spaces NAV, LOG and SIB
 * and check the navigation, tree, tour, change log and sibling output by substring. This setup has
 * to finish before any page is viewed, because Guide is checked for the tracked task's name and
 * Step One for the admin user link.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;

import de.cytetix.projectdoc.atlassian.confluence.macros.MacroViewTestBase;
import de.cytetix.projectdoc.atlassian.confluence.service.tasktracker.CreationTrackerStoreService;
import de.cytetix.projectdoc.atlassian.confluence.service.tasktracker.TaskReference;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The navigation and structure macros on a small page tree viewed in the
 * host: a labelled space, a tracked task and a page edited once more.
 */
class NavigationAndStructureMacrosTest extends MacroViewTestBase
{
  // ********************************* Fields *********************************

  private static final String SPACE = "src/test/resources/NavigationAndStructureMacrosTest/NAV";

  // ****************************** Initialization ****************************

  @BeforeAll
  static void startHost() throws Exception
  {
    start("NavigationAndStructureMacrosTest");
    // The label goes in the TEAM namespace and is attached to the space's description.
    host.service(LabelManager.class).addLabel(
        host.service(SpaceManager.class).getSpace("NAV").getDescription(),
        new Label("team", Namespace.TEAM));
    // The manager runs the Task with a null first argument; the id it returns is what gets
    // recorded below.
    final LongRunningTaskId taskId =
        host.service(LongRunningTaskManager.class).startLongRunningTask(null, new Task());
    // The reference joins user admin, space NAV and the task id as text, and Guide later shows the
    // task's name as a heading.
    host.service(CreationTrackerStoreService.class)
        .signalTaskStart(new TaskReference("admin", "NAV", taskId.toString()));
    // The file is read as UTF-8 and posted back as the new body of Step One; the "+" in the path
    // stands for the space in the title, and the response is not checked.
    host.send("POST", "/pages/NAV/Step+One",
        new String(Files.readAllBytes(new File(SPACE, "Guide/Step One.xhtml").toPath()), "UTF-8"));
  }

  // ********************************* Tests **********************************

  @Test
  void navigationFollowsThePageTree() throws Exception
  {
    final String home = view("NAV", "Home");
    assertTrue(home.contains("Space: NAV</p>"));
    assertTrue(home.contains("<ul><li><a href=\"/display/NAV\">NAV</a>"));
    // The category expression on Home is expected to be rejected with this message.
    assertTrue(home.contains("A disjunction of categories must not contain a negation."));
    assertTrue(home.contains("<tr><th class=\"confluenceTh\">Title</th><th class=\"confluenceTh\">Description</th></tr>"));
    // A reference to document 1 that the macro cannot resolve prints this message.
    assertTrue(home.contains("Cannot find the referenced document 1."));

    final String guide = view("NAV", "Guide");
    assertTrue(guide.contains("Children: <a class=\"projectdoc-namelist\" href=\"/display/NAV/Step+One\""
        + " data-projectdoc-id=\"3\" title=\"First step.\">Step One</a>, <a class=\"projectdoc-namelist\""
        + " href=\"/display/NAV/Step+Two\" data-projectdoc-id=\"4\" title=\"Second step.\">Step Two</a></p>"));
    assertTrue(guide.contains("Owned children: <a class=\"projectdoc-namelist\" href=\"/display/NAV/Step+Two\""
        + " data-projectdoc-id=\"4\" title=\"Second step.\">Ann</a></p>"));
    assertTrue(guide.contains("<div class=\"title\">Invalid matcher</div>"));
    // A fragment found once splits the page into 2 pieces, so the "Down" link to Step One must
    // occur exactly once; split reads its argument as a regular expression, and a match at the
    // very end would give 1.
    assertEquals(2, guide.split("title=\"First step.\">Down</a>").length);
    assertTrue(guide.contains("Aspects: <a class=\"projectdoc-namelist\" href=\"/display/NAV/Step+Two\""));
    assertTrue(guide.contains("<tr><td class=\"confluenceTd\"><a href=\"/display/NAV/Step+One\" title=\"one\">one</a>"
        + "</td><td class=\"confluenceTd\">first</td></tr>"));
    assertTrue(guide.contains("<h2>Tracked import</h2>"));

    final String stepOne = view("NAV", "Step One");
    assertTrue(stepOne.contains("<a href=\"/display/NAV/Guide\" data-projectdoc-id=\"2\">Guide</a>"));
    assertTrue(stepOne.contains("href=\"/display/NAV/Step+Two\" data-projectdoc-id=\"4\" title=\"Second step.\">Next</a>"));
    assertTrue(stepOne.contains("Level: 3</p>"));
    assertTrue(stepOne.contains("<div class=\"tablesorter-header-inner\">User</div>"));
    // Step One's user table lists admin, the user from the extra edit in the setup.
    assertTrue(stepOne.contains("data-username=\"admin\">admin</a>"));

    final String stepTwo = view("NAV", "Step Two");
    assertTrue(stepTwo.contains("href=\"/display/NAV/Step+One\" data-projectdoc-id=\"3\" title=\"First step.\">Previous</a>"));
    assertTrue(stepTwo.contains("href=\"/display/NAV/Guide\" data-projectdoc-id=\"2\" title=\"The guide.\">Up</a>"));
  }

  @Test
  void tourTitleLinkIsClosedInItsCell() throws Exception
  {
    final String guide = view("NAV", "Guide");
    // The tour's title link must end inside its div and cell before the next cell opens.
    assertTrue(guide.contains(">Step One</a></div></td><td class=\"confluenceTd"), guide);
  }

  @Test
  void changeLogVersionColumnLinksTheVersion() throws Exception
  {
    final String log = view("LOG", "Log");
    // The version column links version 1 of Log back to the page.
    assertTrue(log.contains("<td><a class=\"projectdoc version-link\" title=\"Version\""
        + " href=\"/display/LOG/Log\">(1)</a> </td>"), log);
  }

  @Test
  void allSiblingsWithDefaultSelfAreNoMaze() throws Exception
  {
    final String b = view("SIB", "B");
    // On B of space SIB the sibling navigation must render a nav element with the current page
    // followed by its child list.
    assertTrue(b.contains("<nav class=\"projectdoc-nav\">"), b);
    assertTrue(b.contains(">Current</a><ul><li class=\"projectdoc-navigation-child"), b);
  }

  // ********************************* Helpers ********************************

  // ****************************** Inner classes *****************************

  /**
   * A task as an import would start and track for the space.
   */
  private static final class Task implements LongRunningTask
  {
    /**
     * The task needs no work; it exists to be tracked and shown as complete.
     */
    @Override
    public void run()
    {
      // nothing to do
    }

    @Override
    public String getName()
    {
      // This name appears as the heading on Guide checked in the first test.
      return "Tracked import";
    }

    @Override
    public String getCurrentStatus()
    {
      return "Done";
    }

    @Override
    public int getPercentageComplete()
    {
      // Together with isComplete and isSuccessful, this reports the task as finished.
      return 100;
    }

    @Override
    public String getPrettyElapsedTime()
    {
      return "1 s";
    }

    @Override
    public String getPrettyTimeRemaining()
    {
      return "0 s";
    }

    @Override
    public boolean isComplete()
    {
      return true;
    }

    @Override
    public boolean isSuccessful()
    {
      return true;
    }
  }
}
