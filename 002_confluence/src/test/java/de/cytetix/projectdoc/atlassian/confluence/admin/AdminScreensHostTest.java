/*
 * Exercises the plugin's admin screens and page actions through one licensed host that loads space
 * RST once for the class. Requests without the X-Host-User header run as the host's default user,
 * whom the screens and actions serve; the header switches to other users to check that they are
 * refused. The tests edit the shared pages Alpha and Beta and touch the plugin's caches, so later
 * tests see these edits. The document helper reads a page's cached document JSON from the internal
 * REST API to check what an action stored.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.plugin.ModuleCompleteKey;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.File;
import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Collections;

import confluence.host.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin screens (configuration, features, rebuild, reindex) and the admin actions, used
 * through the host by an admin and by others.
 */
class AdminScreensHostTest
{
  // ***** Constants *****

  private static final String CORE = "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence:";

  /**
   * Base path of the admin screens; each screen's path is its heading in lower case appended here.
   */
  private static final String SCREENS = "/plugins/servlet/projectdoc/";

  /**
   * Base path of the internal REST resources used to check what the screens and actions changed.
   */
  private static final String REST = "/rest/projectdoc-internal/1/";

  // ***** Fields *****

  private static Host host;

  /**
   * Fetched once after the space loads; tests read and edit pages through it.
   */
  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0);
    host.service(PluginLicenseManager.class)
        .setLicense(new PluginLicense("name", "edition", "1", null));
    // The RST space supplies the pages Alpha and Beta that the tests edit.
    host.loadSpace(new File("src/test/resources/internal-api/RST"));
    pageManager = host.service(PageManager.class);
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  // ***** Tests *****

  @Test
  void screensRenderForAnAdminAndSendOthersToSignIn() throws Exception
  {
    // Each name serves both as the path segment, in lower case, and as the expected h1 heading.
    for (final String screen : new String[] {"Configuration", "Features", "Rebuild", "Reindex"})
    {
      final String path = SCREENS + screen.toLowerCase();
      final HttpResponse<String> shown = host.send("GET", path, null);
      assertEquals(200, shown.statusCode(), path);
      assertEquals("text/html;charset=utf-8", shown.headers().firstValue("Content-Type").get());
      assertTrue(shown.body().contains("<h1>" + screen + "</h1>"), shown.body());
      for (final String user : new String[] {"bob", "anonymous"})
      {
        // A POST with an empty body by a user other than the default one must be redirected, not
        // served.
        final HttpResponse<String> refused = host.send("POST", path, "", "X-Host-User", user);
        assertEquals(302, refused.statusCode(), path);
        // The provider's login URI is resolved against the base URL, so the expected value is
        // absolute whether the provider returns a relative or an absolute URI.
        assertEquals(URI.create(host.baseUrl()).resolve(host.service(LoginUriProvider.class)
            .getLoginUri(URI.create(host.baseUrl() + path))).toString(),
            refused.headers().firstValue("Location").get());
      }
    }
    final String rebuild = host.send("GET", SCREENS + "rebuild", null).body();
    // The rebuild screen links to the platform's content indexing page and carries a form for
    // spaces.
    assertTrue(rebuild.contains("/admin/search-indexes.action\">content indexing</a>"));
    assertTrue(rebuild.contains("<form data-target=\"spaces\">"));
    // The projectdoc-index action answers with the plain word success.
    assertEquals("success", host.send("GET", "/admin/projectdoc-index.action", null).body());
  }

  @Test
  void featuresFormChangesWhatTheScreenLoads() throws Exception
  {
    // The features screen loads its data from the REST features resource through a relative URL.
    assertTrue(host.send("GET", SCREENS + "features", null).body()
        .contains("var url = '../../../rest/projectdoc-internal/1/admin/features';"));
    // A JSON body sets both features; 204 means they were stored and no content is returned.
    final HttpResponse<String> saved = host.send("PUT", REST + "admin/features",
        "{\"use-autocomplete\":false,\"section-navigation-groups\":\"writers\"}",
        "Content-Type", "application/json");
    assertEquals(204, saved.statusCode());
    // Reading the resource back shows both new values, which are what the screen loads.
    final String features = host.send("GET", REST + "admin/features", null).body();
    assertTrue(features.contains("\"use-autocomplete\":false"), features);
    assertTrue(features.contains("\"section-navigation-groups\":\"writers\""), features);
  }

  @Test
  void reindexFormReindexesBeforeTheScreenComesBack() throws Exception
  {
    final Page alpha = pageManager.getPage("RST", "Alpha");
    // Alpha's body holds high in a cell; the new version changes it to urgent, so the reindex has
    // a changed value to pick up.
    pageManager.saveNewVersion(alpha,
        page -> page.setBodyAsString(page.getBodyAsString().replace(">high<", ">urgent<")),
        DefaultSaveContext.DEFAULT);
    // The form posts run=reindex; the screen comes back only after the reindex, so the cached
    // document already holds urgent when checked.
    final HttpResponse<String> reindexed = host.send("POST", SCREENS + "reindex", "run=reindex",
        "Content-Type", "application/x-www-form-urlencoded");
    assertEquals(200, reindexed.statusCode());
    assertTrue(reindexed.body().contains("<h1>Reindex</h1>"));
    assertTrue(document(alpha).contains("\"originalValue\":\"urgent\""));
  }

  @Test
  void doctypeCacheRefreshFindsADoctypeAddedSince() throws Exception
  {
    // The transclusion macro names property Name with parent doctype topic-type, which the
    // refreshed doctype below must list.
    final String template = "<ac:structured-macro ac:name=\"projectdoc-transclusion-parent-property\">"
        + "<ac:parameter ac:name=\"property\">Name</ac:parameter>"
        + "<ac:parameter ac:name=\"parent-doctype\">topic-type</ac:parameter></ac:structured-macro>";
    assertEquals(404, host.send("GET", REST + "doctypes/topic", null).statusCode());
    host.service(ContentBlueprintManager.class).register(new ContentBlueprint(
        CORE + "topic-blueprint", null, "topic", null, true,
        Collections.singletonList(new ContentTemplateRef(CORE + "topic-template", "topic",
            new PageTemplate("topic-template", template,
                new ModuleCompleteKey(CORE + "topic-template"), null), null)), null));
    // Registering the blueprint alone does not change the REST answer, because the doctype cache
    // still lacks topic.
    assertEquals(404, host.send("GET", REST + "doctypes/topic", null).statusCode());

    // The cache refresh action takes a page id, here Alpha's, and answers success.
    assertEquals("success", host.send("GET", "/pages/projectdoc-doctype-cache-refresh.action?pageId="
        + pageManager.getPage("RST", "Alpha").getId(), null).body());
    final String doctype = host.send("GET", REST + "doctypes/topic", null).body();
    assertTrue(doctype.contains("\"moduleKey\":\"" + CORE + "topic-blueprint\""), doctype);
    // The property entry is read from the template's macro: key and name Name, doctype topic-type.
    assertTrue(doctype.contains("\"properties\":{\"Name\":{\"key\":\"Name\",\"name\":\"Name\","
        + "\"doctype\":\"topic-type\"}}"), doctype);
    // The create metadata for a topic document under Gamma carries a module key built from the
    // doctype name.
    assertTrue(host.send("GET", REST + "blueprint/RST/topic/metadata?pageTitle=Gamma", null).body()
        .contains("\"itemModuleCompleteKey\":\"" + CORE + "create-doctype-template-topic\""));
  }

  @Test
  void fragmentActionsEmptyTheFragmentCache() throws Exception
  {
    final long beta = pageManager.getPage("RST", "Beta").getId();
    // Each round renders Beta to fill the fragment cache, checks that an anonymous call leaves the
    // cache as it was, then runs the action as the default user and expects the cache to be empty.
    for (final String action : new String[] {"clear-fragments-cache",
        "flush-referenced-fragments"})
    {
      host.send("GET", "/display/RST/Beta", null);
      assertTrue(host.send("GET", REST + "caches/fragments", null).body().contains("summary"));
      host.send("GET", "/pages/projectdoc-" + action + ".action?pageId=" + beta, null,
          "X-Host-User", "anonymous");
      assertTrue(host.send("GET", REST + "caches/fragments", null).body().contains("summary"));
      assertEquals("success",
          host.send("GET", "/pages/projectdoc-" + action + ".action?pageId=" + beta, null).body());
      // After the allowed call the cache answers an empty pageFragments list; the action name
      // labels a failure.
      assertEquals("{\"pageFragments\":[]}",
          host.send("GET", REST + "caches/fragments", null).body(), action);
    }
  }

  @Test
  void refreshActionsStoreTheEditedPage() throws Exception
  {
    // Each action first gets its own value written into a cell of Beta's table, then must store
    // the page so that the cached document shows that value.
    for (final String action : new String[] {"refresh-document", "refresh-document-tree"})
    {
      final Page beta = pageManager.getPage("RST", "Beta");
      final String edited = "<td>" + action + "</td>";
      // The pattern matches the cell holding low from the space data or refresh-document from the
      // first round, so the second round replaces the first round's edit.
      pageManager.saveNewVersion(beta, page -> page.setBodyAsString(
          page.getBodyAsString().replaceFirst("<td>(low|refresh-document)</td>", edited)),
          DefaultSaveContext.DEFAULT);
      // The tree action is given Beta's parent id, so Beta is refreshed as part of the tree below
      // that parent.
      assertEquals("success", host.send("GET", "/pages/projectdoc-" + action + ".action?pageId="
          + (action.endsWith("tree") ? beta.getParent().getId() : beta.getId()), null).body());
      assertTrue(document(beta).contains("\"originalValue\":\"" + action + "\""), action);
    }
  }

  // ***** Support *****

  private static String document(final Page page) throws Exception
  {
    // Cached document JSON for the page's id, including each property's original value.
    return host.send("GET", REST + "caches/document/" + page.getId(), null).body();
  }
}
