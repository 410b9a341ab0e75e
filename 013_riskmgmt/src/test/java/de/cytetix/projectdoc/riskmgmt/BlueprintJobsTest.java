/*
 * Runs the risk management add-on's blueprints end to end on one host started from the RM
 * resources, posting create-from-blueprint requests and reading the pages back. The host and the
 * page manager are shared by both tests, so pages created by one stay in RM for the other.
 */
package de.cytetix.projectdoc.riskmgmt;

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
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-riskmgmt:";

  // ***** Fields *****

  private static Host host;

  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0, new File("src/test/resources/BlueprintJobsTest/RM"));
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
    create("de.cytetix.projectdoc.riskmgmt.subspace-riskmgmt-main-blueprint", "Alpha",
        "&parentTitle=Home&projectdoc.doctype.common.name=Alpha");

    final Page homepage = pageManager.getPage("RM", "Alpha - Home");
    final Page types = pageManager.getPage("RM", "Types");
    assertEquals(homepage, types.getParent());
    // Fifteen type homepages are expected below Types; any other page added there in RM would
    // change this count.
    assertEquals(15, types.getChildren().size());
    // Risk Action Statuses must also sit directly below Types.
    assertEquals(types, pageManager.getPage("RM", "Risk Action Statuses").getParent());
  }

  @Test
  void documentGetsTheContextOfTheProvider() throws Exception
  {
    // The @ and the spaces are encoded so they survive the query; the lookup expects @spaceKey
    // replaced by RM.
    create("projectdoc-blueprint-doctype-risk", "D1", "&projectdoc.doctype.common.name="
        + URLEncoder.encode("Risk of @spaceKey", StandardCharsets.UTF_8));

    assertNotNull(pageManager.getPage("RM", "Risk of RM"));
  }

  // ***** Helpers *****

  private static void create(final String blueprint, final String title, final String fields)
      throws Exception
  {
    // Title and fields are appended unencoded, so fields must start with & and values must be
    // query-safe; a status other than 200 fails with the response body as the message.
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + PLUGIN_KEY + blueprint + "&spaceKey=RM&title=" + title + fields, null);
    assertEquals(200, response.statusCode(), response.body());
  }
}
