/*
 * Checks the rebuilder and indexer REST endpoints against one licensed host that holds space RBX.
 * Each restore test first empties the property and document tables and starts a task. It then
 * extracts the task id from the returned long task URL and polls the platform's long task resource
 * until the task reports it is finished. Finally it counts the restored documents. Property rows
 * are deleted before documents and the store is flushed, so every run starts from what clearStore
 * leaves, whatever earlier tests did.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import confluence.host.Host;

import de.cytetix.projectdoc.atlassian.confluence.persistence.AoProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.AoProjectdocDocumentProperty;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rebuild and reindex run as long running tasks that restore the document
 * store; the REST API reports their progress by task id.
 */
class LongRunningTasksHostTest
{
  /**
   * Base path of the internal REST API; the resource paths appended to it start with a slash.
   */
  private static final String REST = "/rest/projectdoc-internal/1";

  /**
   * Captures the task id, hex digits and hyphens, from a long task URL in a response body.
   */
  private static final Pattern TASK = Pattern.compile("/rest/api/longtask/([0-9a-f-]+)");

  private static Host host;

  private static ActiveObjects ao;

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0);
    host.service(PluginLicenseManager.class)
        .setLicense(new PluginLicense("name", "edition", "1", null));
    host.loadSpace(new File("src/test/resources/LongRunningTasksHostTest/RBX"));
    ao = host.service(ActiveObjects.class);
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  @Test
  void rebuildRestoresTheDocumentsAndReportsItsProgress() throws Exception
  {
    clearStore();
    // Giving a name with mode repair lets the task be looked up by that name afterwards.
    final HttpResponse<String> started =
        host.send("POST", REST + "/rebuilder/spaces?space-keys=RBX&mode=repair&name=rbx", null);
    assertEquals(202, started.statusCode());
    final String task = taskId(started.body());
    // The body is the absolute long task URL as a JSON string, quotes included.
    assertEquals("\"" + host.baseUrl() + "/rest/api/longtask/" + task + "\"", started.body());
    assertProgressFinished(task);
    // Two documents must be back after the rebuild, the count RBX yields.
    assertEquals(2, ao.find(AoProjectdocDocument.class).length);
    // Looking up the name rbx returns the same quoted URL as the start call.
    assertEquals(started.body(), host.send("GET", REST + "/rebuilder/taskId?name=rbx", null).body());
  }

  @Test
  void reindexRestoresTheDocumentsAndReportsItsProgress() throws Exception
  {
    clearStore();
    final HttpResponse<String> started =
        host.send("POST", REST + "/indexer/spaces?space-keys=RBX", null);
    assertEquals(202, started.statusCode());
    assertProgressFinished(taskId(started.body()));
    assertEquals(2, ao.find(AoProjectdocDocument.class).length);
    // Home's view lists Apple again, so the reindex also restored what the view's query finds.
    assertTrue(host.send("GET", "/display/RBX/Home", null).body().contains("/display/RBX/Apple"));
  }

  @Test
  void badRequestsStartNoTask() throws Exception
  {
    // mode=rebuild is refused here, while repair is accepted above.
    assertEquals(400,
        host.send("POST", REST + "/rebuilder/spaces?space-keys=RBX&mode=rebuild", null).statusCode());
    final HttpResponse<String> noKeys = host.send("POST", REST + "/rebuilder/spaces?mode=repair", null);
    assertEquals(400, noKeys.statusCode());
    assertTrue(noKeys.body().contains("Space keys must be provided."), noKeys.body());
    assertEquals(400, host.send("POST", REST + "/indexer/pages", null).statusCode());
    // No task was started under the name none, so the lookup answers 404.
    assertEquals(404, host.send("GET", REST + "/rebuilder/taskId?name=none", null).statusCode());
  }

  // ********************************* Helpers ********************************

  private static void clearStore()
  {
    ao.deleteWithSQL(AoProjectdocDocumentProperty.class, null);
    ao.deleteWithSQL(AoProjectdocDocument.class, null);
    // Flushing makes the deletes visible before any task starts.
    ao.flushAll();
  }

  private static String taskId(final String answer)
  {
    final Matcher matcher = TASK.matcher(answer);
    // A body without a task URL fails here, with the body as the message.
    assertTrue(matcher.find(), answer);
    return matcher.group(1);
  }

  private static void assertProgressFinished(final String task) throws Exception
  {
    String progress = "";
    // Polls at most 100 times, 100 ms apart, so it waits roughly ten seconds before the assertions
    // below decide.
    for (int i = 0; i < 100 && !progress.contains("\"finished\":true"); i++)
    {
      Thread.sleep(100);
      progress = host.send("GET", "/rest/api/longtask/" + task, null).body();
    }
    // Checked after the loop, so a task that never finished fails here with its last progress
    // report as the message.
    assertTrue(progress.contains("\"percentageComplete\":100"), progress);
    assertTrue(progress.contains("\"successful\":true"), progress);
  }
}
