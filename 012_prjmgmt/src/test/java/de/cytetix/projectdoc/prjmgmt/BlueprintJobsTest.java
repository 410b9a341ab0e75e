/*
 * Runs the project management add-on's blueprints end to end on one host started from the PM
 * resources, creating pages over HTTP and reading them back through the page manager. The host and
 * the page manager are shared by all tests, so pages stay in PM between tests. The release-note
 * test reads each page's creation date cell with a regular expression to tell a populated context
 * from an empty one.
 */
package de.cytetix.projectdoc.prjmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.prjmgmt.subspace.PartitionContextProvider;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-prjmgmt:";

  /**
   * Captures the text of the table cell right after the Creation Date header, allowing whitespace
   * between them; [^<]* also matches an empty cell, which gives "".
   */
  private static final Pattern CREATION_DATE =
      Pattern.compile("Creation Date</th>\\s*<td>([^<]*)</td>");

  // ***** Fields *****

  private static Host host;

  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0, new File("src/test/resources/PM"));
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
    create("de.cytetix.projectdoc.prjmgmt.subspace-prjmgmt-main-blueprint", "Alpha",
        "&parentTitle=Home");

    // The subspace page must contain the document module key constant from
    // PartitionContextProvider.
    assertTrue(pageManager.getPage("PM", "Alpha").getBodyAsString()
        .contains(PartitionContextProvider.DOCUMENT_MODULE_KEY));
    // Twelve type homepages are expected below Types.
    assertEquals(12, pageManager.getPage("PM", "Types").getChildren().size());
    // Type homepages carry the subspace name appended to their title, here Alpha.
    assertEquals("Types",
        pageManager.getPage("PM", "Release Note Types - Alpha").getParent().getTitle());
  }

  @Test
  void documentGetsItsContextThroughTheDocumentService() throws Exception
  {
    create("projectdoc-blueprint-doctype-decision", "D1",
        "&projectdoc.doctype.common.name=" + URLEncoder.encode("Decision in @spaceKey",
            StandardCharsets.UTF_8));

    assertNotNull(pageManager.getPage("PM", "Decision in PM"));
  }

  @Test
  void releaseNoteContextIsPopulatedForALoggedInUserOnly() throws Exception
  {
    create("projectdoc-blueprint-doctype-release-note", "R1", "");
    // Same blueprint, but the request carries the X-Host-User header set to anonymous.
    create("projectdoc-blueprint-doctype-release-note", "R2", "", "X-Host-User", "anonymous");

    assertFalse(creationDate("R1").isEmpty());
    // For the anonymous request the cell is present but empty.
    assertEquals("", creationDate("R2"));
  }

  // ***** Helpers *****

  private static void create(final String blueprint, final String title, final String fields,
      final String... headers) throws Exception
  {
    // Any extra headers are passed on to the host as given; fields go into the query unencoded and
    // must start with & or be empty.
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + PLUGIN_KEY + blueprint + "&spaceKey=PM&title=" + title + fields, null, headers);
    assertEquals(200, response.statusCode(), response.body());
  }

  private static String creationDate(final String title)
  {
    final Matcher matcher =
        CREATION_DATE.matcher(pageManager.getPage("PM", title).getBodyAsString());
    // find must succeed before group can be read, so a missing Creation Date cell fails here as an
    // assertion.
    assertTrue(matcher.find());
    return matcher.group(1);
  }
}
