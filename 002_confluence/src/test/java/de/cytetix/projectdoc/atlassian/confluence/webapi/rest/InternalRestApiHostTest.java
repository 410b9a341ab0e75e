/*
 * Starts a host with the space RST, keeps the ids of its pages in static fields, and calls the
 * internal REST API through host.send. expect() calls as the default caller and checks the status
 * and a piece of the body. call() returns the raw answer and can name another user. Some tests
 * change shared state: the increment override stays for later tests, while the restriction on
 * Alpha is lifted again in a finally block.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.File;
import java.net.http.HttpResponse;

import confluence.host.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The internal REST API {@code /rest/projectdoc-internal/1/...}, called through the host on the
 * documents of the space {@code RST}.
 */
class InternalRestApiHostTest
{
  // ***** Constants *****

  private static final String REST = "/rest/projectdoc-internal/1/";

  // ***** Fields *****

  private static Host host;

  /**
   * The page ids are read once in start(), after the space is loaded.
   */
  private static long topics;

  private static long alpha;

  private static long beta;

  private static long home;

  /**
   * Alpha's and Beta's ids joined by a comma, as the document-ids parameters expect, for example
   * "101,102".
   */
  private static String ids;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0);
    host.service(PluginLicenseManager.class)
        .setLicense(new PluginLicense("name", "edition", "1", null));
    host.loadSpace(new File("src/test/resources/internal-api/RST"));
    final PageManager pageManager = host.service(PageManager.class);
    home = pageManager.getPage("RST", "Home").getId();
    topics = pageManager.getPage("RST", "Topics").getId();
    alpha = pageManager.getPage("RST", "Alpha").getId();
    beta = pageManager.getPage("RST", "Beta").getId();
    ids = alpha + "," + beta;
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  // ***** Tests *****

  @Test
  void adminAnswersTheConfigurationAndFeatures() throws Exception
  {
    expect("GET", "admin/configuration", 200, "copy-tree-offset-per-page");
    expect("GET", "admin/features", 200, "\"use-autocomplete\":true");
  }

  @Test
  void autocompleteOffersDocumentsAttachmentsClassesPropertiesAndFragments() throws Exception
  {
    // An empty term is accepted when a page id is given, but the single letter A is refused with
    // 400.
    expect("GET", "autocomplete?term=&doctype=topic&page-id=" + topics, 200,
        "\"Alpha\"},{\"id\":\"beta\"");
    expect("GET", "autocomplete?term=A&doctype=topic", 400, "Term not valid.");
    expect("GET", "autocomplete-attachments?page-id=" + alpha, 200, "notes.txt");
    // A page can also be named by its title and space key instead of its id.
    expect("GET", "autocomplete-attachments?page-ref=Beta&space-key=RST", 200, "readme.txt");
    expect("GET", "autocomplete-attachments?term=x", 400,
        "Page ID for fetching attachment names required.");
    expect("GET", "autocomplete-css?term=projectdoc-half", 200, "\"projectdoc-halfwidth\"");
    expect("GET", "autocomplete-space-property?term=caching&space-key=RST", 200,
        "\"de.cytetix.projectdoc.admin.caching.fragments\"");
    expect("GET", "autocomplete-space-property?term=caching", 400,
        "Page ID or space key is required");
    // The transclusion ids come back lowercased, such as details and summary.
    expect("GET", "autocomplete-transclusion?current-space-key=RST&document-ids=" + ids, 200,
        "[{\"id\":\"details\",\"text\":\"details\"},{\"id\":\"summary\"");
    expect("GET", "autocomplete-transclusion?document-ids=" + ids, 400, "Space key is required.");
  }

  @Test
  void blueprintAnswersCreationDataAndFreeTitles() throws Exception
  {
    expect("GET", "blueprint/RST/topic/creation?pageTitle=Gamma&defaultParentPageId=" + beta, 200,
        "{\"spaceKey\":\"RST\",\"parentPageId\":\"" + beta + "\",\"pageTitle\":\"Gamma\"");
    // A title that is already taken under the parent gets the suffix " - 1".
    expect("GET", "blueprint/page?spaceKey=RST&pageTitle=Alpha&parentPageId=" + topics, 200,
        "\"pageTitle\":\"Alpha - 1\"");
    expect("GET", "blueprint/page?spaceKey=RST&pageTitle=Beta&parentPageId=" + topics, 200,
        "\"pageTitle\":\"Beta - 1\"");
    expect("GET", "blueprint/NOPE/topic/creation?pageTitle=Gamma", 404, "\"code\":404");
  }

  @Test
  void blueprintTitlesResolveTheirTokensOnce() throws Exception
  {
    // %40 is '@'. The token @pageTitle is left as written instead of being resolved into itself,
    // while @currentUserEmail becomes the caller's address.
    expect("GET", "blueprint/page?spaceKey=RST&pageTitle=%40pageTitle&parentPageId=" + topics, 200,
        "\"pageTitle\":\"@pageTitle\"");
    expect("GET", "blueprint/page?spaceKey=RST&pageTitle=%40currentUserEmail&parentPageId=" + topics,
        200, "\"pageTitle\":\"admin@localhost\"");
  }

  @Test
  void cachesAnswerDocumentsAndFragments() throws Exception
  {
    // Viewing Beta fills the fragment cache, which caches/fragments later reports with a Summary
    // fragment of Alpha.
    host.send("GET", "/display/RST/Beta", null);
    expect("GET", "caches/document/" + alpha, 200, "\"originalValue\":\"Alpha\"");
    expect("GET", "caches/document/" + beta, 200, "\"originalValue\":\"low\"");
    // The traverse value native selects the NATIVE strategy; an unknown value such as sideways is
    // refused with 400.
    expect("POST", "caches/document/" + beta + "?traverse=native", 200,
        "{\"rootPageId\":" + beta + ",\"config\":{\"traverseStrategy\":\"NATIVE\"");
    expect("POST", "caches/document/" + alpha + "?traverse=sideways", 400,
        "Unknown refresh traverse strategy 'sideways'.");
    expect("GET", "caches/fragments", 200, "\"pageId\":" + alpha + ",\"fragmentId\":\"summary/#/\"");
    expect("GET", "caches/namerefs", 200, "{\"entries\":[]}");
  }

  @Test
  void renderContentRendersTheMacroOfItsPage() throws Exception
  {
    expect("GET", "render-content/" + alpha + "?macro-id=tip-alpha", 200, "<p>Tip on Alpha.</p>");
    expect("GET", "render-content/" + beta + "?macro-id=tip-beta", 200, "<p>Tip on Beta.</p>");
    // The macro id has to be in the body of the page named; tip-alpha is not in Beta, so the call
    // is refused.
    expect("GET", "render-content/" + beta + "?macro-id=tip-alpha", 400,
        "Cannot render macro due to invalid arguments.");
  }

  @Test
  void doctypesAndDocumentMetadataAnswerFromTheStores() throws Exception
  {
    expect("GET", "doctypes?mode=ids-with-homepages", 200, "[\"home\",\"topic\",\"topic-type\"]");
    expect("GET", "doctypes?mode=ids-with-homepages&support-tagging=true", 200,
        "[\"home\",\"topic\",\"topic-type\"]");
    // The filter keeps the doctypes starting with "topic-", so only topic-type is left.
    expect("GET", "doctypes?mode=ids-no-homepages&filter=topic-", 200, "[\"topic-type\"]");
    expect("GET", "doctypes/topic", 404, "\"code\":404");
    expect("GET", "document-metadata?filter=Pri&document-ids=" + ids, 200, "[\"Priority\"]");
    expect("GET", "document-metadata?filter=Short&format=select2&document-refs=Alpha,Beta&space-key=RST",
        200, "{\"items\":[{\"id\":\"Short Description\"");
    // document-ids takes only numbers; titles go in document-refs together with space-key.
    expect("GET", "document-metadata?document-ids=Alpha", 400,
        "Document IDs are required to be long values, but was: Alpha");
  }

  @Test
  void incrementFetchesAndTestsTheSequence() throws Exception
  {
    expect("GET", "increment/fetch?page-id=" + alpha, 200,
        "{\"parentId\":" + topics + ",\"pageId\":" + alpha + ",\"doctype\":\"topic\"");
    expect("GET", "increment/fetch?page-id=" + beta, 200, "\"sequenceId\":\"ID Prefix\"");
    // With a current value of T-00020, the test call answers T-00030.
    expect("GET", "increment/test?doctype=topic&parentDoctype=topic-type&parentPrefixValue=T"
        + "&currentSequenceValue=T-00020&specification=%C2%A7topic-type%7BID%20Prefix%2C%7D",
        200, "\"increment\":\"T-00030\"");
    // The home page has no parent, so there is no sequence to fetch.
    expect("GET", "increment/fetch?page-id=" + home, 400, "Page with ID=" + home + " has no parent.");
  }

  @Test
  void incrementIsNotFetchedForAPageTheCallerMayNotView() throws Exception
  {
    restrictAlphaTo("bob");
    try
    {
      // A page the caller may not view is reported as unknown, not as forbidden.
      expect("GET", "increment/fetch?page-id=" + alpha, 400, "Unknown page for ID=" + alpha);
    }
    finally
    {
      restrictAlphaTo(null);
    }
  }

  @Test
  void indexerFindsSpacesAndStartsOnPages() throws Exception
  {
    expect("GET", "indexer/find", 200,
        "{\"spaces\":[{\"space-key\":\"RST\",\"has-projectdoc-documents\":true}]}");
    // 202 means the indexing runs as a long running task started by the call.
    expect("POST", "indexer/pages?page-ids=" + ids, 202, "Long Running Task started!");
    expect("POST", "indexer/pages?page-ids=Alpha", 400, "Cannot parse 'Alpha' as page ID (long).");
  }

  @Test
  void luceneModeIsReadAndRejectsAnUnknownMode() throws Exception
  {
    expect("GET", "lucene/mode", 200, "{\"luceneRequestMode\":\"SINGLE\"}");
    // Only SINGLE or BATCH are accepted.
    expect("PUT", "lucene/mode?value=DOUBLE", 400, "was 'DOUBLE', but must be one of: SINGLE or BATCH");
  }

  @Test
  void rebuilderListsDocumentsAndSpaces() throws Exception
  {
    expect("GET", "rebuilder/document-id-list?space-keys=RST&verbose=false", 200,
        alpha + "\n" + beta + "\n");
    // The unknown key NOPE is dropped from the list.
    expect("GET", "rebuilder/space-key-list?space-keys=RST,NOPE", 200, "RST");
    // An unknown space gives 204 with an empty body; the empty text is contained in any body, so
    // only the status is really checked.
    expect("GET", "rebuilder/test-space-specification?space-keys=NOPE", 204, "");
    expect("GET", "rebuilder/document-id-list?mode=upside-down", 400, "Unknown mode 'upside-down'.");
  }

  @Test
  void systemAnswersI18nAndSettingsAndGuardsItsPrefix() throws Exception
  {
    expect("GET", "system/i18n?keys=projectdoc.doctype.common.name", 200,
        "{\"projectdoc.doctype.common.name\":\"Name\"}");
    expect("GET", "system/settings/pageTimeout", 200, "{\"name\":\"pageTimeout\",\"value\":");
    expect("PUT", "system/properties/java.home/elsewhere", 400,
        "Property name must be prefixed with 'de.cytetix.projectdoc.'.");
  }

  @Test
  void overriddenAutoIdIsTheParentsSequenceForEveryChild() throws Exception
  {
    // The override is set on Alpha, but fetching for Beta reports the same value because both
    // share the parent Topics.
    assertEquals("T-00500", call("POST", "increment/override?value=T-00500&page-id=" + alpha, null).body());
    assertTrue(call("GET", "increment/fetch?page-id=" + beta, null).body()
        .contains("\"sequenceValue\":\"T-00500\""));
  }

  @Test
  void systemPropertiesAreSetReadAndRemovedUnderTheirPrefix() throws Exception
  {
    final String property = "system/properties/de.cytetix.projectdoc.cache.requestCacheSize";
    final String json = "{\"name\":\"de.cytetix.projectdoc.cache.requestCacheSize\",\"value\":\"50\"}";
    // PUT takes the value as the last path segment; both PUT and DELETE answer with the property's
    // JSON.
    assertEquals(json, call("PUT", property + "/50", null).body());
    assertTrue(call("GET", "system/properties", null).body().contains(json));
    assertEquals(json, call("DELETE", property, null).body());
    assertFalse(call("GET", "system/properties", null).body().contains(json));
  }

  @Test
  void plainUsersAndAnonymousCallersAreTurnedAway() throws Exception
  {
    // The status depends on the resource: bob gets 404, 403 or 401, and even 200 for reading the
    // configuration. Anonymous callers get 401 or 404, so each status is asserted exactly.
    assertEquals(404, call("GET", "system/properties", "bob").statusCode());
    assertEquals(404, call("POST", "rebuilder/site", "bob").statusCode());
    assertEquals(403, call("GET", "caches/fragments", "bob").statusCode());
    assertEquals(403, call("GET", "caches/namerefs", "bob").statusCode());
    assertEquals(401, call("PUT", "admin/configuration", "bob").statusCode());
    assertEquals(200, call("GET", "admin/configuration", "bob").statusCode());
    assertEquals(401, call("GET", "admin/configuration", "anonymous").statusCode());
    assertEquals(404, call("GET", "doctypes", "anonymous").statusCode());
    assertEquals(404, call("GET", "render-content/" + alpha + "?macro-id=tip-alpha", "anonymous")
        .statusCode());
  }

  // ***** Support *****

  /**
   * Calls the API as the stand-in admin and expects the status and a text in the answer.
   */
  private static void expect(final String method, final String path, final int status,
      final String text) throws Exception
  {
    final HttpResponse<String> response = call(method, path, null);
    // The body goes into the failure message, so a wrong status shows what the API said.
    assertEquals(status, response.statusCode(), path + ": " + response.body());
    assertTrue(response.body().contains(text), path + ": " + response.body());
  }

  /**
   * Lets only the user named view the page Alpha, or everybody if no user is named.
   */
  private static void restrictAlphaTo(final String user) throws Exception
  {
    // Without a user, the bare restrict operation lifts the restriction again.
    assertEquals(200, host.send("POST", "/pages/RST/Alpha?operation=restrict"
        + (user != null ? "&user=" + user : ""), null).statusCode());
  }

  /**
   * Calls the API as a script of the editor would (it takes JSON first), as the stand-in admin or
   * as the user named.
   */
  private static HttpResponse<String> call(final String method, final String path,
      final String user) throws Exception
  {
    // Only the admin PUT calls get an empty JSON object as their body; every other call sends no
    // body.
    final String body = "PUT".equals(method) && path.startsWith("admin/") ? "{}" : null;
    // Headers follow the body as name and value pairs. X-Host-User selects the caller, which can
    // also be anonymous.
    return user == null
        ? host.send(method, REST + path, body, "Accept", "application/json, */*",
            "Content-Type", "application/json")
        : host.send(method, REST + path, body, "Accept", "application/json, */*",
            "Content-Type", "application/json", "X-Host-User", user);
  }
}
