/*
 * Checks the core's blueprint wiring against an embedded host. One licensed host with space BPX
 * and a small local HTTP server serving one HTML page are started once for all tests and stopped
 * after them. The tests drive the host by HTTP requests and published events, then read the
 * results back from Active Objects name references and document properties through the helpers
 * documentNamed and property. All tests share one host and its store, so each document name a test
 * looks up (Sub, Remote Article) must stay distinct across tests, because documentNamed takes only
 * the first match.
 */
package de.cytetix.projectdoc.atlassian.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.TemplatePageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.api.events.SpaceBlueprintCreateEvent;
import com.atlassian.confluence.plugins.createcontent.extensions.BlueprintModuleDescriptor;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleCompleteKey;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.sun.net.httpserver.HttpServer;

import confluence.host.Host;

import de.cytetix.projectdoc.atlassian.confluence.persistence.AoProjectdocDocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.AoNameRef;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The core's blueprints: the subspace and create-from-URL context providers,
 * doctypes registered on plugin events and the space blueprint listener.
 */
class CoreBlueprintsHostTest
{
  /**
   * Prefix of the core plugin's module complete keys; each blueprint key below is this plus a
   * colon and a module key.
   */
  private static final String CORE = "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence";

  /**
   * Path of the create-from-blueprint request for space BPX below page Home; callers append the
   * blueprint's complete key and then the form parameters.
   */
  private static final String CREATE = "/create-from-blueprint?spaceKey=BPX&parentTitle=Home&blueprint=";

  /**
   * Shared by all tests and the helpers; started once in start and stopped once in stop.
   */
  private static Host host;

  /**
   * Local HTTP server that the create-from-URL test fetches its page from.
   */
  private static HttpServer site;

  @BeforeAll
  static void start() throws Exception
  {
    // Port 0 lets the system pick a free port, which the test reads back through
    // getAddress().getPort(); a backlog of 0 means the system default.
    site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Serves one HTML page whose title and description meta tag are the values the create-from-URL
    // test expects to be mapped into properties.
    site.createContext("/article.html", exchange ->
    {
      final byte[] page = ("<html><head><title>Remote Article</title><meta name=\"description\""
          + " content=\"Fetched from afar.\"></head><body></body></html>")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/html");
      // The length is the byte count of the encoded page, so the fixed-length body matches what is
      // written next.
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      // Closing the exchange completes the response and frees the connection.
      exchange.close();
    });
    site.start();
    // Port 0 lets the host choose its port too; requests go through host.send, so no test needs to
    // know it.
    host = Host.start(0);
    // The licence is set before the space is loaded; PropertiesIndexHostTest shows that without
    // one no property fields are indexed.
    host.service(PluginLicenseManager.class)
        .setLicense(new PluginLicense("name", "edition", "1", null));
    // The BPX space is the target of every create request, which names it by key and its page Home
    // as parent.
    host.loadSpace(new File("src/test/resources/CoreBlueprintsHostTest/BPX"));
  }

  @AfterAll
  static void stop() throws Exception
  {
    // Both servers are static and outlive each test, so they are shut down only here; site.stop(0)
    // does not wait for open exchanges.
    host.stop();
    site.stop(0);
  }

  @Test
  void subspaceBlueprintCreatesADocument() throws Exception
  {
    // Only acceptance is asserted here; the following lookups check what was actually stored.
    assertEquals(200, host.send("POST", CREATE + CORE + ":projectdoc-subspace-blueprint"
        + "&projectdoc.doctype.common.name=Sub&projectdoc.doctype.common.shortDescription=A+part",
        null).statusCode());
    // The name reference written for the new page yields its document id, which keys the property
    // rows.
    final long id = documentNamed("Sub");
    // The doctype comes from the blueprint, since the form parameters set only name and short
    // description.
    assertEquals("subspace-page", property(id, "Doctype"));
    assertEquals("A part", property(id, "Short Description"));
  }

  @Test
  void createFromUrlMakesADocumentOfThePagesMetadata() throws Exception
  {
    // Built from the local site's actual port, read at run time.
    final String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/article.html";
    // metadata-template names the blueprint whose doctype the fetched document gets, and
    // dictionaryMapping maps the page's title and description to the named properties; both values
    // are URL-encoded because they hold spaces, commas, colons and equals signs.
    assertEquals(200, host.send("POST", CREATE + CORE + ":projectdoc-create-from-url-blueprint"
        + "&title=Article&metadata-template=" + CORE + ":projectdoc-subspace-blueprint"
        + "&projectdoc.dictionaryMapping=" + encode("title=Source Title, description=Short Description")
        + "&projectdoc.createFromUrl.url=" + encode(url), null).statusCode());
    // The document is named after the fetched page's title, not after the title parameter Article.
    final long id = documentNamed("Remote Article");
    assertEquals("Fetched from afar.", property(id, "Short Description"));
    assertEquals("Remote Article", property(id, "Source Title"));

    // Names in the reserved .invalid domain never resolve, so this fetch fails, yet the request
    // still answers 200.
    assertEquals(200, host.send("POST", CREATE + CORE + ":projectdoc-create-from-url-blueprint"
        + "&title=Elsewhere&metadata-template=" + CORE + ":projectdoc-subspace-blueprint"
        + "&projectdoc.dictionaryMapping=title&projectdoc.createFromUrl.url=" + encode("http://example.invalid/a.html"), null)
        .statusCode());
    // The local site has no context for missing.html, so it answers 404; the create request itself
    // still succeeds.
    assertEquals(200, host.send("POST", CREATE + CORE + ":projectdoc-create-from-url-blueprint"
        + "&title=Missing&metadata-template=" + CORE + ":projectdoc-subspace-blueprint"
        + "&projectdoc.dictionaryMapping=title&projectdoc.createFromUrl.url="
        + encode("http://127.0.0.1:" + site.getAddress().getPort() + "/missing.html"), null).statusCode());
    // Neither failed fetch may leave a document under the fallback name (no name) in the store.
    assertEquals(0, host.service(ActiveObjects.class)
        .find(AoNameRef.class, "NAME = ?", "(no name)").length);
  }

  @Test
  void pluginEventsRegisterAndDropDoctypes() throws Exception
  {
    // Body of the fruit template; the assertion below checks only the registered name and module
    // key.
    final String template = "<ac:structured-macro ac:name=\"projectdoc-name-list\">"
        + "<ac:parameter ac:name=\"property\">Tree</ac:parameter>"
        + "<ac:parameter ac:name=\"doctype\">tree</ac:parameter></ac:structured-macro>";
    // The blueprint is registered under the same complete key that the plugin's module descriptor
    // carries, which links the plugin to this blueprint.
    final ContentTemplateRef ref = new ContentTemplateRef("test.fruits:fruit-template", "fruit",
        new PageTemplate("fruit-template", template,
            new ModuleCompleteKey("test.fruits:fruit-template"), null), null);
    host.service(ContentBlueprintManager.class).register(new ContentBlueprint(
        "test.fruits:fruit-blueprint", null, "fruit", null, true,
        Collections.singletonList(ref), null));
    final Plugin plugin = new Plugin("test.fruits", "Fruits", "1", getClass().getClassLoader(),
        Collections.singletonList(
            new BlueprintModuleDescriptor(new ModuleCompleteKey("test.fruits:fruit-blueprint"))));
    // The plugin must be known to the accessor before the enable event, since the event carries
    // only the plugin key.
    host.service(PluginAccessor.class).addPlugin(plugin);
    final EventPublisher events = host.service(EventPublisher.class);

    events.publish(new PluginEnableEvent(this, "test.fruits"));
    // The doctype list is read as raw JSON text, so the match needs name and moduleKey adjacent
    // and in this order.
    assertTrue(doctypes().contains("\"name\":\"fruit\",\"moduleKey\":\"test.fruits:fruit-blueprint\""));

    // The state is set before the disable event is published, so its handlers see the plugin
    // already disabled.
    plugin.setPluginState(PluginState.DISABLED);
    events.publish(new PluginDisableEvent(this, "test.fruits"));
    // After the disable event no doctype named fruit may remain in the list.
    assertFalse(doctypes().contains("\"name\":\"fruit\""));
  }

  @Test
  void projectdocSpaceBlueprintGetsItsContextAndMarker()
  {
    final Space space = new Space("NEW");
    host.service(SpaceManager.class).saveSpace(space);
    final Map<String, Object> context = new HashMap<>();
    context.put("projectdoc.blueprint.form.spaceDescription", "Our motto");
    final EventPublisher events = host.service(EventPublisher.class);
    // Fires the space blueprint creation event with the core's space blueprint key and a form
    // context that holds the space description.
    events.publish(new SpaceBlueprintCreateEvent(this, space,
        new SpaceBlueprint(CORE + ":projectdoc-space-blueprint", "space.name"), context));
    // The form's description ends up as the body of the space description.
    assertEquals("Our motto", space.getDescription().getBodyAsString());
    // The same context map also receives the projectdoc flag and a storage-format space element
    // for NEW, which the page event below relies on.
    assertEquals("true", context.get("projectdoc"));
    assertEquals("<ri:space ri:space-key=\"NEW\" />", context.get("spaceKeyElement"));

    final Page page = new Page();
    page.setSpace(space);
    page.setTitle("Plain");
    host.service(PageManager.class).saveContentEntity(page, null);
    final ProjectdocMarkerSupport markers = host.service(ProjectdocMarkerSupport.class);
    final ContentTemplateRef ref = host.service(ContentBlueprintManager.class).getPluginBlueprint(
        new ModuleCompleteKey(CORE + ":projectdoc-subspace-blueprint")).getFirstContentTemplateRef();
    // With an empty context the page must not get the projectdoc marker.
    events.publish(new TemplatePageCreateEvent(this, page, ref, new HashMap<>()));
    assertFalse(markers.hasProjectdocMarker((AbstractPage) page));
    // With the context filled by the space event (projectdoc true), the same page event sets the
    // marker.
    events.publish(new TemplatePageCreateEvent(this, page, ref, context));
    assertTrue(markers.hasProjectdocMarker((AbstractPage) page));
  }

  // ********************************* Helpers ********************************

  private static String encode(final String value)
  {
    // Form encoding, so spaces become plus signs.
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static String doctypes() throws Exception
  {
    // Body of the internal REST list of registered doctypes, as JSON text.
    return host.send("GET", "/rest/projectdoc-internal/1/doctypes", null).body();
  }

  private static long documentNamed(final String name)
  {
    final ActiveObjects ao = host.service(ActiveObjects.class);
    // Flushing first makes rows written by the preceding request visible to the query.
    ao.flushAll();
    // Indexing [0] throws when no name reference exists, which fails the calling test.
    return ao.find(AoNameRef.class, "NAME = ?", name)[0].getDocumentId();
  }

  private static String property(final long id, final String name)
  {
    // Returns the original value of the first matching property row; it throws if the document has
    // no such property.
    return host.service(ActiveObjects.class).find(AoProjectdocDocumentProperty.class,
        "DOCUMENT_ID = ? AND NAME = ?", id, name)[0].getOriginalValue();
  }
}
