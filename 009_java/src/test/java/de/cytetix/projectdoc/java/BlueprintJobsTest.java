/*
 * Runs the Java library add-on's blueprints end to end: each test posts a create-from-blueprint
 * request to one host started from the JV resources, then reads the pages, labels and space back
 * through the host's services. The host and the page manager are static and shared by all tests,
 * so anything one test creates stays visible to the others until stop runs after the last test.
 */
package de.cytetix.projectdoc.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.labels.SpaceLabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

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
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-java:";

  // ***** Fields *****

  private static Host host;

  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0, new File("src/test/resources/BlueprintJobsTest/JV"));
    // The service lookup needs the running host, so it must follow start.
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
    create("projectdoc-subspace-java-library-blueprint", "Alpha",
        "&parentTitle=Home&projectdoc.doctype.common.name=Alpha");

    final Page homepage = pageManager.getPage("JV", "Alpha - Home");
    final Page types = pageManager.getPage("JV", "Types");
    assertEquals(homepage, types.getParent());
    // Exactly four children are expected; any other type homepage added below Types in JV would
    // break this count.
    assertEquals(4, types.getChildren().size());
    assertEquals(types, pageManager.getPage("JV", "Topic Types").getParent());
  }

  @Test
  void documentGetsTheContextOfTheProvider() throws Exception
  {
    // The @ and the spaces are URL-encoded so they reach the blueprint intact; the lookup below
    // expects @spaceKey replaced by JV.
    create("projectdoc-blueprint-doctype-module-type", "D1", "&projectdoc.doctype.common.name="
        + URLEncoder.encode("Module Type of @spaceKey", StandardCharsets.UTF_8));

    assertNotNull(pageManager.getPage("JV", "Module Type of JV"));
  }

  @Test
  void spaceFromTheSpaceBlueprintIsLabelledJavaAndItsHomepageHasTheMavenContext() throws Exception
  {
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + PLUGIN_KEY + "projectdoc-space-blueprint-java-development-library&spaceKey=LIB"
        + "&title=Library", null);
    assertEquals(200, response.statusCode(), response.body());

    final Space space = host.service(SpaceManager.class).getSpace("LIB");
    // Compares the printed label list, so exactly one label, team:java, must be on the space.
    assertEquals("[team:java]",
        host.service(SpaceLabelManager.class).getLabelsOnSpace(space).toString());
    // The version placeholder must survive unexpanded in the stored homepage body.
    assertTrue(space.getHomePage().getBodyAsString().contains("<td>V${project-version}</td>"));
  }

  // ***** Helpers *****

  private static void create(final String blueprint, final String title, final String fields)
      throws Exception
  {
    // Title and fields go into the query unencoded, so fields must start with & and values must
    // already be query-safe; a status other than 200 fails with the response body as the message.
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + PLUGIN_KEY + blueprint + "&spaceKey=JV&title=" + title + fields, null);
    assertEquals(200, response.statusCode(), response.body());
  }
}
