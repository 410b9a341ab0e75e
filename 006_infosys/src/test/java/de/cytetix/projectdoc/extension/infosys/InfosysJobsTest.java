package de.cytetix.projectdoc.extension.infosys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import confluence.host.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the information-systems add-on, run through the host; remote documents come from a
 * server of the test on 127.0.0.1.
 */
class InfosysJobsTest
{
  // ***** Constants *****

  private static final String SPACE = "src/test/resources/InfosysJobsTest/IS";

  /**
   * Served for every path not ending in .html; the marker lines delimit snippet s1 around the
   * single line "selected text".
   */
  private static final String TEXT =
      "line one\n// snippet-start: s1\nselected text\n// snippet-end: s1\nline five\n";

  /**
   * Served for .html paths. The two divs with ids a and b let the test check that a selection
   * keeps Alpha and drops Beta.
   */
  private static final String HTML = "<html><head><title>Guide</title></head><body>"
      + "<div id=\"a\"><p>Alpha part</p></div><div id=\"b\">Beta part</div></body></html>";

  // ***** Fields *****

  private static HttpServer server;

  private static String remote;

  private static Host host;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    // Port 0 lets the system choose a free port, and backlog 0 selects the system default queue
    // length.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler takes every path below /files/ and chooses the body by extension alone, so
    // "/files/x.html" gets HTML and "/files/x.txt" gets text.
    server.createContext("/files/", exchange -> {
      final boolean html = exchange.getRequestURI().getPath().endsWith(".html");
      final byte[] body = (html ? HTML : TEXT).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type",
          (html ? "text/html" : "text/plain") + "; charset=UTF-8");
      // The length must be sent before the body is written; a positive length fixes the
      // Content-Length to the byte count of the UTF-8 body.
      exchange.sendResponseHeaders(200, body.length);
      // Closing the response body stream completes the exchange.
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
    remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/files";

    host = Host.start(0);
    host.service(PluginLicenseManager.class)
        .setLicense(new PluginLicense("name", "edition", "1", null));
    host.loadSpace(new File(SPACE));
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
    // A delay of 0 stops the server without waiting for open exchanges to finish.
    server.stop(0);
  }

  // ***** Tests *****

  @Test
  void linkAndImageMacrosResolveTheSystemFromDocumentOrSpaceProperties() throws Exception
  {
    final String view = view("Links");

    assertTrue(view.contains("href=\"http://api.example.org/apidocs/java/util/List.html\""), view);
    assertTrue(view.contains("href=\"http://ci.example.org/job/build-all\""), view);
    assertTrue(view.contains("href=\"http://docs.example.org/manual/intro.html\""), view);
    assertTrue(view.contains("http://models.example.org/diagrams/EAID_AB_12.png"), view);
    assertTrue(view.contains("http://docs.example.org/manual/logo.png"), view);
    // A macro naming a system that no document or space property defines renders this error text
    // in place of a link.
    assertTrue(view.contains(
        "Cannot render the link to the information system: Unknown system: nowhere"), view);
  }

  @Test
  void remoteTransclusionShowsTheSelectedPartOfWhitelistedUrlsOnly() throws Exception
  {
    // The stored page source contains the placeholder @remote@, which is replaced by the live
    // server URL before the page is posted back.
    final String body = new String(Files.readAllBytes(Paths.get(SPACE, "Remote.xhtml")),
        StandardCharsets.UTF_8).replace("@remote@", remote);
    assertEquals(200, host.send("POST", "/pages/IS/Remote", body).statusCode());

    final String view = view("Remote");

    assertTrue(view.contains(">selected text"), view);
    assertTrue(view.contains("Alpha part"), view);
    assertFalse(view.contains("Beta part"), view);
    assertTrue(view.contains(">line five"), view);
    assertFalse(view.contains("line one"), view);
    assertTrue(view.contains(
        "The address http://example.org/a.txt is not on the outbound whitelist."), view);
  }

  @Test
  void attachmentCodeBlocksReplaceThePlaceholders() throws Exception
  {
    final String view = view("Code");

    // The attachment's placeholders are replaced before the text is rendered into the code block;
    // the assertion below shows the value Hello in the block.
    assertTrue(view.contains("<pre class=\"code language-text\">say Hello to Code"), view);
    assertTrue(view.contains("greeting=Hello"), view);
  }

  @Test
  void attachmentSnippetsKeepBlankLinesAndNeedTheirEndMarker() throws Exception
  {
    final String view = view("Snippets");

    // The blank line between the two items survives inside the extracted snippet.
    assertTrue(view.contains(">first:\n  item\n\nsecond:\n  item"), view);
    // A snippet whose start marker has no end marker yields this message, and the rest of the file
    // is not shown.
    assertTrue(view.contains("start marker found, end marker not found."), view);
    assertFalse(view.contains("rest of the file"), view);
  }

  @Test
  void autoconvertAnswersTheMacroForAUrlOfAConfiguredSystem() throws Exception
  {
    // A URL that belongs to a configured system gets 200 and a JSON description of the macro; any
    // other URL gets 404.
    final HttpResponse<String> known = autoconvert("http://api.example.org/apidocs/java/util/List.html");
    final HttpResponse<String> unknown = autoconvert("http://unknown.example.org/List.html");

    assertEquals(200, known.statusCode());
    assertEquals("{\"name\":\"projectdoc-information-system-javadoc-macro\", "
        + "\"params\":{\"system-id\":\"javadoc\"}, \"body\":\"java.util.List\"}", known.body());
    assertEquals(404, unknown.statusCode());

    // The Nexus path maps its folders to coordinates: groups/public gives the repository id
    // public, and org/example/alpha/1.0 gives org.example:alpha:1.0.
    assertEquals("{\"name\":\"projectdoc-information-system-nexus-macro\", "
        + "\"params\":{\"system-id\":\"nexus\",\"nexus-repo-id\":\"public\"}, "
        + "\"body\":\"org.example:alpha:1.0\"}", autoconvert("http://repo.example.org/nexus"
        + "/service/local/groups/public/content/org/example/alpha/1.0/alpha-1.0.jar").body());
  }

  // ***** Helpers *****

  private static String view(final String title) throws Exception
  {
    final HttpResponse<String> response = host.send("GET", "/display/IS/" + title, null);
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  private static HttpResponse<String> autoconvert(final String url) throws Exception
  {
    // The URL is encoded because its own colon, slashes and query characters would otherwise break
    // the servlet's query string.
    return host.send("GET", "/plugins/servlet/projectdoc-infosys/autoconvert?spaceKey=IS&url="
        + URLEncoder.encode(url, StandardCharsets.UTF_8), null);
  }
}
