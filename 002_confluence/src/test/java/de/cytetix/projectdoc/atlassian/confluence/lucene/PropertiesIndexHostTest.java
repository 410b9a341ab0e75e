/*
 * Checks the properties index through one host with space IDX, whose Home view links the documents
 * its query matches. A page with Flavour high is listed there, and one with low is not. Pages are
 * posted in storage format: APPLE is a properties table with Doctype topic, Name Apple and Flavour
 * high, and the tests reuse it with the name or the value replaced. The tests share the host and
 * its licence, so the unlicensed test sets the licence back before it asserts.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import confluence.host.Host;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The extractor gives each document its property fields, so a query on a
 * property finds it, after each edit by its new value; the REST switch sets
 * the request mode of indexing.
 */
class PropertiesIndexHostTest
{
  /**
   * Kept as a constant so the unlicensed test can restore the same licence.
   */
  private static final PluginLicense LICENSE = new PluginLicense("name", "edition", "1", null);

  /**
   * REST resource that reads and sets the Lucene request mode.
   */
  private static final String MODE = "/rest/projectdoc-internal/1/lucene/mode";

  private static final String APPLE =
      "<ac:structured-macro ac:name=\"projectdoc-properties-marker\"><ac:rich-text-body>"
          + "<table><tbody><tr><th>Doctype</th><td>topic</td><td></td></tr>"
          + "<tr><th>Name</th><td>Apple</td><td></td></tr>"
          + "<tr><th>Flavour</th><td>high</td><td></td></tr></tbody></table>"
          + "</ac:rich-text-body></ac:structured-macro>";

  private static Host host;

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0);
    host.service(PluginLicenseManager.class).setLicense(LICENSE);
    host.loadSpace(new File("src/test/resources/PropertiesIndexHostTest/IDX"));
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  @Test
  void queryOnAPropertyFindsItsDocuments() throws Exception
  {
    final String view = host.send("GET", "/display/IDX/Home", null).body();
    // Home's view must link Apple and must not link Pear.
    assertTrue(view.contains("/display/IDX/Apple"), view);
    assertFalse(view.contains("/display/IDX/Pear"), view);
  }

  @Test
  void anEditIsFoundByItsNewValueAtOnce() throws Exception
  {
    // Posting with parentTitle creates Quince below Home, and the very next view must list it.
    host.send("POST", "/pages/IDX/Quince?parentTitle=Home", APPLE.replace("Apple", "Quince"));
    assertTrue(host.send("GET", "/display/IDX/Home", null).body().contains("/display/IDX/Quince"));
    // Posting without parentTitle changes the existing page; with Flavour low it must drop out of
    // the list at once.
    host.send("POST", "/pages/IDX/Quince", APPLE.replace("Apple", "Quince").replace("high", "low"));
    assertFalse(host.send("GET", "/display/IDX/Home", null).body().contains("/display/IDX/Quince"));
  }

  @Test
  void withoutLicenceNoPropertiesAreIndexed() throws Exception
  {
    // Without a licence, Cherry is stored but its properties are not indexed.
    host.service(PluginLicenseManager.class).setLicense(null);
    host.send("POST", "/pages/IDX/Cherry?parentTitle=Home", APPLE.replace("Apple", "Cherry"));
    host.send("GET", "/display/IDX/Home", null);
    host.service(PluginLicenseManager.class).setLicense(LICENSE);
    // With the licence back Cherry is still missing, since its fields were never written.
    assertFalse(host.send("GET", "/display/IDX/Home", null).body().contains("/display/IDX/Cherry"));
    // Posting Cherry again under the licence gets it indexed.
    host.send("POST", "/pages/IDX/Cherry?parentTitle=Home", APPLE.replace("Apple", "Cherry"));
    assertTrue(host.send("GET", "/display/IDX/Home", null).body().contains("/display/IDX/Cherry"));
  }

  @Test
  void luceneModeSwitchSetsTheRequestMode() throws Exception
  {
    // Right after PUT BATCH the mode reads BATCH_RESTART; after a page post and a view it reads
    // BATCH.
    assertEquals(200, host.send("PUT", MODE + "?value=BATCH", null).statusCode());
    assertEquals("{\"luceneRequestMode\":\"BATCH_RESTART\"}",
        host.send("GET", MODE, null).body());
    host.send("POST", "/pages/IDX/Apple?parentTitle=Home", APPLE);
    host.send("GET", "/display/IDX/Home", null);
    assertEquals("{\"luceneRequestMode\":\"BATCH\"}", host.send("GET", MODE, null).body());
    // PARALLEL is refused with 400, while SINGLE is accepted and read back.
    assertEquals(400, host.send("PUT", MODE + "?value=PARALLEL", null).statusCode());
    assertEquals(200, host.send("PUT", MODE + "?value=SINGLE", null).statusCode());
    assertEquals("{\"luceneRequestMode\":\"SINGLE\"}", host.send("GET", MODE, null).body());
  }
}
