/*
 * Starts one host over the TW test resources and creates pages from the teamwork blueprints
 * through its create-from-blueprint endpoint. It then looks up the results by title with the
 * host's PageManager. Host and page manager are started once for all tests, so created pages stay
 * in TW for the later ones.
 */
package de.cytetix.projectdoc.teamwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.teamwork.subspace.PartitionContextProvider;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import confluence.host.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The blueprint jobs of the add-on, run through the host.
 */
class BlueprintJobsTest
{
  // ***** Constants *****

  private static final String PLUGIN_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-teamwork:";

  // ***** Fields *****

  private static Host host;

  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0, new File("src/test/resources/TW"));
    pageManager = host.service(PageManager.class);
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  // ***** Tests *****

  @Test
  void subspaceHomepageCreatesTheTypeHomepagesBelowTypes() throws Exception
  {
    create("de.cytetix.projectdoc.teamwork.subspace-teamwork-main-blueprint", "Alpha",
        "&parentTitle=Home");

    assertTrue(pageManager.getPage("TW", "Alpha").getBodyAsString()
        .contains(PartitionContextProvider.DOCUMENT_MODULE_KEY));
    // Exact number of type homepages below Types once the subspace Alpha exists.
    assertEquals(10, pageManager.getPage("TW", "Types").getChildren().size());
    // The Checklist type homepage takes the subspace title as its suffix and hangs below Types.
    assertEquals("Types",
        pageManager.getPage("TW", "Checklist Types - Alpha").getParent().getTitle());
  }

  @Test
  void documentGetsItsContextThroughTheDocumentService() throws Exception
  {
    // The name holds spaces and @, so it is encoded here. The page is expected under the name with
    // @spaceKey replaced by TW, not under the title D1.
    create("projectdoc-blueprint-doctype-checklist", "D1",
        "&projectdoc.doctype.common.name=" + URLEncoder.encode("Document in @spaceKey",
            StandardCharsets.UTF_8));

    assertNotNull(pageManager.getPage("TW", "Document in TW"));
  }

  // ***** Helpers *****

  private static void create(final String blueprint, final String title, final String fields)
      throws Exception
  {
    // The title goes into the query unencoded, so it must be URL-safe as Alpha and D1 are. Fields
    // must start with &.
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + PLUGIN_KEY + blueprint + "&spaceKey=TW&title=" + title + fields, null);
    // The body becomes the failure message, so a failed creation shows the host's error.
    assertEquals(200, response.statusCode(), response.body());
  }
}
