/*
 * Runs the OKR add-on's blueprints end to end on one host started from the OK resources: each test
 * posts a create-from-blueprint request, then checks the created page's place, title or stored
 * body. The host and the page manager are shared by all tests, so pages created earlier stay in OK
 * until stop runs.
 */
package de.cytetix.projectdoc.okrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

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
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-okrs:";

  // ***** Fields *****

  private static Host host;

  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0, new File("src/test/resources/BlueprintJobsTest/OK"));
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
    create("de.cytetix.projectdoc.okrs.subspace-okrs-main-blueprint", "Alpha",
        "&parentTitle=Home&projectdoc.doctype.common.name=Alpha");

    final Page homepage = pageManager.getPage("OK", "Alpha - Home");
    final Page types = pageManager.getPage("OK", "Types");
    assertEquals(homepage, types.getParent());
    // Ten type homepages are expected below Types.
    assertEquals(10, types.getChildren().size());
    assertEquals(types, pageManager.getPage("OK", "Strategic Theme Types").getParent());
  }

  @Test
  void documentGetsTheContextOfTheProvider() throws Exception
  {
    // The @ and the spaces are encoded so they survive the query; the lookup expects @spaceKey
    // replaced by OK.
    create("projectdoc-blueprint-doctype-objective", "D1", "&projectdoc.doctype.common.name="
        + URLEncoder.encode("Objective of @spaceKey", StandardCharsets.UTF_8));

    assertNotNull(pageManager.getPage("OK", "Objective of OK"));
  }

  @Test
  void strategicThemeTakesABlankDurationFromTheParent() throws Exception
  {
    // Only the end of the duration is passed; its start is left blank.
    create("projectdoc-blueprint-doctype-strategic-theme", "T1", "&parentTitle=Home"
        + "&projectdoc.doctype.common.name=Theme&projectdoc.strategic-theme.duration.to=2026-12-31");

    final String body = pageManager.getPage("OK", "Theme - Home").getBodyAsString();
    // With no start given, the body carries a parameter naming the Duration From property instead
    // of a date.
    assertTrue(body.contains("<ac:parameter ac:name=\"referred-property-name\">Duration From"));
    // The given end date is stored as a time element carrying its ISO value.
    assertTrue(body.contains("<time datetime=\"2026-12-31\">"));
  }

  @Test
  void reportIsNamedWithTheDatedPrefix() throws Exception
  {
    // The requested title R1 does not appear in the expected page title below, which is built from
    // a Check-in prefix, today's date and a Home suffix.
    create("projectdoc-blueprint-doctype-okr-check-in", "R1", "&parentTitle=Home");

    // LocalDate prints as year-month-day, so the title's date must use that form and fall on the
    // day the test runs.
    assertNotNull(pageManager.getPage("OK", "Check-in " + LocalDate.now() + " - Home"));
  }

  // ***** Helpers *****

  private static void create(final String blueprint, final String title, final String fields)
      throws Exception
  {
    // Title and fields go into the query unencoded, so fields must start with & or be empty; a
    // status other than 200 fails with the response body as the message.
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + PLUGIN_KEY + blueprint + "&spaceKey=OK&title=" + title + fields, null);
    assertEquals(200, response.statusCode(), response.body());
  }
}
