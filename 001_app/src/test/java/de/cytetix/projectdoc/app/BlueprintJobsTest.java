/*
 * Exercises blueprint creation end to end: each test posts to the host's create-from-blueprint
 * endpoint and then checks the resulting pages through the page manager. One host is started
 * before all tests from the test-resource directory and stopped after them, so both tests work in
 * the same space "AP" and see each other's pages. The create helper builds the request from the
 * plugin key prefix, the blueprint name, the space key, the title and extra form fields.
 */
package de.cytetix.projectdoc.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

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
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-app:";

  // ***** Fields *****

  private static Host host;

  /**
   * Looked up once from the running host and shared by all tests; valid only between start and
   * stop.
   */
  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0, new File("src/test/resources/BlueprintJobsTest/AP"));
    pageManager = host.service(PageManager.class);
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  // ***** Tests *****

  @Test
  void subspaceHomepageGetsTheTypeHomepagesBelowTypes() throws Exception
  {
    create("de.cytetix.projectdoc.app.subspace-app-main-blueprint", "Alpha",
        "&parentTitle=Home&projectdoc.doctype.common.name=Alpha");

    final Page homepage = pageManager.getPage("AP", "Alpha - Home");
    final Page types = pageManager.getPage("AP", "Types");
    assertEquals(homepage, types.getParent());
    // Exact child count of the Types page, so adding or removing a type homepage in the subspace
    // blueprint changes it.
    assertEquals(28, types.getChildren().size());
    assertEquals(types, pageManager.getPage("AP", "App Web Service Types").getParent());
  }

  @Test
  void documentGetsTheContextOfTheProvider() throws Exception
  {
    // The name is URL encoded because of its spaces and the '@'; the provider resolves @spaceKey,
    // so "App of @spaceKey" becomes the page title "App of AP".
    create("projectdoc-blueprint-doctype-app", "D1", "&projectdoc.doctype.common.name="
        + URLEncoder.encode("App of @spaceKey", StandardCharsets.UTF_8));

    assertNotNull(pageManager.getPage("AP", "App of AP"));
  }

  // ***** Helpers *****

  private static void create(final String blueprint, final String title, final String fields)
      throws Exception
  {
    // Title and fields are concatenated as given, so callers pass them already encoded, and the
    // fields must begin with '&'.
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + PLUGIN_KEY + blueprint + "&spaceKey=AP&title=" + title + fields, null);
    // The response body is the failure message, so a server-side error shows up in the test
    // report.
    assertEquals(200, response.statusCode(), response.body());
  }
}
