/*
 * Runs the Maven add-on's blueprints end to end on one host started from both the MV and the JV
 * resources, so the Java library add-on is loaded beside it. Each test posts a
 * create-from-blueprint request and reads the pages back; the host and the page manager are shared
 * by all tests, so created pages persist until stop.
 */
package de.cytetix.projectdoc.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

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
 * The blueprint jobs of the add-on, run through the host beside the Java library add-on.
 */
class BlueprintJobsTest
{
  // ***** Constants *****

  private static final String PLUGIN_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-maven:";

  /**
   * Lets a test start the Java library add-on's own blueprint on the same host.
   */
  private static final String JAVA_PLUGIN_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-java:";

  // ***** Fields *****

  private static Host host;

  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0, new File("src/test/resources/BlueprintJobsTest/MV"),
        new File("src/test/resources/BlueprintJobsTest/JV"));
    // Looked up after start, since the service comes from the running host.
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
    create("MV", PLUGIN_KEY + "projectdoc-subspace-maven-library-blueprint", "Alpha",
        "&parentTitle=Home&projectdoc.doctype.common.name=Alpha");

    final Page types = pageManager.getPage("MV", "Types");
    assertEquals(pageManager.getPage("MV", "Alpha - Home"), types.getParent());
    assertEquals(4, types.getChildren().size());
  }

  @Test
  void javaLibrarySubspaceGetsItsTypeHomepagesOnlyOnce() throws Exception
  {
    // Creates a Java subspace in JV while the Maven add-on is loaded on the same host.
    create("JV", JAVA_PLUGIN_KEY + "projectdoc-subspace-java-library-blueprint", "Beta",
        "&parentTitle=Home&projectdoc.doctype.common.name=Beta");

    assertEquals(4, pageManager.getPage("JV", "Types").getChildren().size());
    // No page named Types #1 may exist; together with the count of four, this shows the type
    // homepages appear only once in JV.
    assertNull(pageManager.getPage("JV", "Types #1"));
  }

  @Test
  void documentGetsTheContextOfTheProvider() throws Exception
  {
    // The @ and the spaces are encoded so they survive the query; the lookup expects @spaceKey
    // replaced by MV.
    create("MV", PLUGIN_KEY + "projectdoc-blueprint-doctype-module-type", "D1",
        "&projectdoc.doctype.common.name="
            + URLEncoder.encode("Module Type of @spaceKey", StandardCharsets.UTF_8));

    assertNotNull(pageManager.getPage("MV", "Module Type of MV"));
  }

  // ***** Helpers *****

  private static void create(final String spaceKey, final String blueprint, final String title,
      final String fields) throws Exception
  {
    // The caller passes the full blueprint key and the space key, so one helper serves both
    // add-ons; a status other than 200 fails with the response body as the message.
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + blueprint + "&spaceKey=" + spaceKey + "&title=" + title + fields, null);
    assertEquals(200, response.statusCode(), response.body());
  }
}
