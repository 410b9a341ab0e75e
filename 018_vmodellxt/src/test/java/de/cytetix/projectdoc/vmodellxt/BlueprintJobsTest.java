/*
 * Starts one host over the VM test resources and creates pages from the V-Modell XT blueprints
 * over HTTP. It then checks them by title through the host's PageManager. Host and page manager
 * are shared by both tests and started once, so pages stay in space VM between tests.
 */
package de.cytetix.projectdoc.vmodellxt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.vmodellxt.subspace.PartitionContextProvider;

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
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-vmodellxt:";

  // ***** Fields *****

  private static Host host;

  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0, new File("src/test/resources/VM"));
    pageManager = host.service(PageManager.class);
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  // ***** Tests *****

  @Test
  void subspaceHomepageAndTypeHomepageGetTheirContext() throws Exception
  {
    // Creates the subspace page Alpha below Home. The next call needs Alpha as its parent, so this
    // one must run first.
    create("de.cytetix.projectdoc.vmodellxt.subspace-vmodellxt-main-blueprint", "Alpha",
        "&parentTitle=Home");
    // The type homepage is given the name Types and placed below Alpha. The title T is not
    // expected to be used.
    create("de.cytetix.projectdoc.vmodellxt.subspace-vmodellxt-main-doctypehome-blueprint", "T",
        "&parentTitle=Alpha&projectdoc.doctype.common.name=Types");

    assertTrue(pageManager.getPage("VM", "Alpha").getBodyAsString()
        .contains(PartitionContextProvider.DOCUMENT_MODULE_KEY));
    // The page title is expected to join the name and the subspace title as "Types - Alpha".
    assertNotNull(pageManager.getPage("VM", "Types - Alpha"));
  }

  @Test
  void documentGetsItsContextThroughTheDocumentService() throws Exception
  {
    // The name holds spaces and @, so it is encoded. The page is expected under the name with
    // @spaceKey replaced by VM.
    create("projectdoc-blueprint-doctype-vmodellxt-lastenheft", "D1",
        "&projectdoc.doctype.common.name=" + URLEncoder.encode("Document in @spaceKey",
            StandardCharsets.UTF_8));

    assertNotNull(pageManager.getPage("VM", "Document in VM"));
  }

  // ***** Helpers *****

  private static void create(final String blueprint, final String title, final String fields)
      throws Exception
  {
    // The title is appended unencoded, and fields must start with & and already be encoded.
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + PLUGIN_KEY + blueprint + "&spaceKey=VM&title=" + title + fields, null);
    // A status other than 200 fails with the host's response body as the message.
    assertEquals(200, response.statusCode(), response.body());
  }
}
