/*
 * Starts one host over the SW test resources, then creates pages from blueprints, views pages and
 * calls the install servlet over HTTP. It checks the resulting pages through the host's
 * PageManager. Host and page manager are static and started once, so pages one test creates in
 * space SW stay there for the later tests.
 */
package de.cytetix.projectdoc.swdev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.swdev.subspace.PartitionContextProvider;

import java.io.File;
import java.net.http.HttpResponse;

import confluence.host.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the software development add-on, run through the host.
 */
class SwdevJobsTest
{
  // ***** Constants *****

  private static final String PLUGIN_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-swdev:";

  // ***** Fields *****

  private static Host host;

  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0, new File("src/test/resources/SW"));
    pageManager = host.service(PageManager.class);
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  // ***** Tests *****

  @Test
  void qualityAndDayProvidersSetTitlesAndDates() throws Exception
  {
    // Only a name is sent, and the page is expected under the name with the suffix " (Quality)".
    create("projectdoc-blueprint-doctype-quality", "&projectdoc.doctype.common.name=Login");
    // Only the day is sent, with no name. The page is expected to take 2024-03-05 as its title,
    // and its body is expected to show that day as "Mar 05, 2024".
    create("projectdoc-blueprint-doctype-test-session", "&day-date=2024-03-05");

    assertNotNull(pageManager.getPage("SW", "Login (Quality)"));
    assertTrue(pageManager.getPage("SW", "2024-03-05").getBodyAsString()
        .contains("<td>Mar 05, 2024</td>"));
  }

  @Test
  void subspaceGetsItsTypeHomepages() throws Exception
  {
    create("de.cytetix.projectdoc.swdev.subspace-swdev-main-blueprint", "&title=Alpha");

    assertTrue(pageManager.getPage("SW", "Alpha").getBodyAsString()
        .contains(PartitionContextProvider.DOCUMENT_MODULE_KEY));
    // Exact number of children of Types after the subspace is created. It changes whenever the set
    // of type homepages changes.
    assertEquals(34, pageManager.getPage("SW", "Types").getChildren().size());
    // A type homepage is titled "<type> Types - <subspace>" and hangs below Types, not below the
    // subspace page.
    assertEquals("Types",
        pageManager.getPage("SW", "Use Case Types - Alpha").getParent().getTitle());
    assertTrue(pageManager.getPage("SW", "Use Case Types - Alpha").getBodyAsString()
        .contains("<td>Lists the use case types.</td>"));
  }

  @Test
  void componentBlueprintTitlesThePageWithTheName() throws Exception
  {
    // The form value is already URL-encoded, with + standing for the space in "Reads input".
    create("projectdoc-blueprint-doctype-component-auto",
        "&projectdoc.doctype.common.name=Parser&projectdoc.doctype.common.shortDescription=Reads+input");

    assertTrue(pageManager.getPage("SW", "Parser").getBodyAsString()
        .contains("<td>Reads input</td>"));
  }

  @Test
  void selectionMacrosShowTheirLabels() throws Exception
  {
    // The Selections page must exist in the SW test resources. The request has no body.
    final String view = host.send("GET", "/display/SW/Selections", null).body();
    for (final String label : new String[] {"Structure", "Synchronous", "Must-have", "Human",
        "Primary", "End User", "Technical", "Usage", "Prudent", "Summary", "Elevator Pitch"})
    {
      // Wrapping the label in > and < makes it match as the whole text of an element, so "User"
      // cannot pass inside "End User". The label becomes the failure message.
      assertTrue(view.contains(">" + label + "<"), label);
    }
  }

  @Test
  void installScreenShowsForAnAdministrator() throws Exception
  {
    final String path = "/plugins/servlet/projectdoc/swdev/install";
    // Only the rendered body text is checked, not the status code.
    assertTrue(host.send("GET", path, null).body().contains("Software development installed"));
  }

  // ***** Helpers *****

  private static void create(final String blueprint, final String fields) throws Exception
  {
    // Fields are appended to the query string as given, so each must start with & and already be
    // URL-encoded. Every page goes below Home in SW.
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + PLUGIN_KEY + blueprint + "&spaceKey=SW&parentTitle=Home" + fields, null);
    // The response body becomes the failure message, so a failed creation shows the host's error.
    assertEquals(200, response.statusCode(), response.body());
  }
}
