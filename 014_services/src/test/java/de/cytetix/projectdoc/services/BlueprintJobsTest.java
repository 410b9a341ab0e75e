/*
 * Runs the services add-on's blueprints end to end on one host started from the SV resources,
 * posting create-from-blueprint requests and reading the pages back. The host and the page manager
 * are shared by both tests, so pages created by one stay in SV for the other.
 */
package de.cytetix.projectdoc.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.services.subspace.PartitionContextProvider;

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
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-services:";

  // ***** Fields *****

  private static Host host;

  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0, new File("src/test/resources/SV"));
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
    create("de.cytetix.projectdoc.services.subspace-services-main-blueprint", "Alpha",
        "&parentTitle=Home");

    // The subspace page must contain the document module key constant from
    // PartitionContextProvider.
    assertTrue(pageManager.getPage("SV", "Alpha").getBodyAsString()
        .contains(PartitionContextProvider.DOCUMENT_MODULE_KEY));
    // Forty type homepages are expected below Types.
    assertEquals(40, pageManager.getPage("SV", "Types").getChildren().size());
    // Type homepages carry the subspace name appended to their title, here Alpha.
    assertEquals("Types",
        pageManager.getPage("SV", "IT Service Types - Alpha").getParent().getTitle());
  }

  @Test
  void documentGetsItsContextThroughTheDocumentService() throws Exception
  {
    // The @ and the spaces are encoded so they survive the query; the lookup expects @spaceKey
    // replaced by SV.
    create("projectdoc-blueprint-doctype-it-service", "D1",
        "&projectdoc.doctype.common.name=" + URLEncoder.encode("Document in @spaceKey",
            StandardCharsets.UTF_8));

    assertNotNull(pageManager.getPage("SV", "Document in SV"));
  }

  // ***** Helpers *****

  private static void create(final String blueprint, final String title, final String fields)
      throws Exception
  {
    // Title and fields are appended unencoded, so fields must start with & or be empty; a status
    // other than 200 fails with the response body as the message.
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + PLUGIN_KEY + blueprint + "&spaceKey=SV&title=" + title + fields, null);
    assertEquals(200, response.statusCode(), response.body());
  }
}
