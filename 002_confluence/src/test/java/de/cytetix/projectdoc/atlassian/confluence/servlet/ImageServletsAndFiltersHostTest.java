/*
 * Starts a host with the space RST and requests the plugin's image, resolver and cache URLs over
 * HTTP with the JDK client. PNG answers are decoded with ImageIO, and the tests compare their
 * widths, heights and single pixels. png() insists on status 200 and an image/png content type
 * before decoding. image() decodes without checks, so a test can first inspect the headers of the
 * same response.
 */
package de.cytetix.projectdoc.atlassian.confluence.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import confluence.host.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The image servlets, the resolver servlet and the servlet filters, on the URLs the editor and
 * the pages request.
 */
class ImageServletsAndFiltersHostTest
{
  // ***** Constants *****

  private static final String SERVLETS = "/plugins/servlet/projectdoc/";

  /**
   * The editor's placeholder URL; the macro definition is appended in the form that definition()
   * builds.
   */
  private static final String PLACEHOLDER = "/plugins/servlet/confluence/placeholder/macro?definition=";

  // ***** Fields *****

  private static Host host;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0);
    host.service(PluginLicenseManager.class)
        .setLicense(new PluginLicense("name", "edition", "1", null));
    host.loadSpace(new File("src/test/resources/internal-api/RST"));
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  // ***** Tests *****

  @Test
  void imageServletsDrawPngsFromTheRequest() throws Exception
  {
    final BufferedImage listed = png(SERVLETS
        + "dynamicImageServlet.png?macro=projectdoc-name-list&text=Alpha&doctype=topic&isDefault=true");
    // getRGB returns ARGB, so the mask 0xFFFFFF drops the alpha byte before the colour is
    // compared; the same mask is used for every pixel check in this file.
    assertEquals(20, listed.getHeight());
    assertEquals(0xF0F0F0, listed.getRGB(3, 10) & 0xFFFFFF);
    // Adding a doctype and the default flag must widen the image compared with the text alone.
    assertTrue(listed.getWidth() > png(SERVLETS
        + "dynamicImageServlet.png?macro=projectdoc-name-list&text=Alpha").getWidth());

    final BufferedImage badge = png(SERVLETS + "imageServlet.png?text=Hi&backgroundColor=00AA00");
    assertEquals(88, badge.getWidth());
    // The pixel at (3, 9) takes the colour passed as backgroundColor, 00AA00.
    assertEquals(0x00AA00, badge.getRGB(3, 9) & 0xFFFFFF);

    final BufferedImage query = png(SERVLETS
        + "editorMacroImagePlaceholder.png?macro=projectdoc-display-table&select=Name&where=Priority");
    // A where parameter adds to the drawn text, so the image gets wider.
    assertTrue(query.getWidth() > png(SERVLETS
        + "editorMacroImagePlaceholder.png?macro=projectdoc-display-table&select=Name").getWidth());
    // A macro outside the plugin's own gets 404 instead of an image.
    assertEquals(404, get(SERVLETS + "editorMacroImagePlaceholder.png?macro=info").statusCode());
  }

  @Test
  void unknownIterationIsDrawnOnRed() throws Exception
  {
    final BufferedImage known = png(SERVLETS + "imageServlet.png?macro=projectdoc-iteration&name=filled");
    final BufferedImage unknown = png(SERVLETS + "imageServlet.png?macro=projectdoc-iteration&name=later");
    // The iteration named later is drawn on AA0000, and the one named filled is not.
    assertEquals(0xAA0000, unknown.getRGB(3, 9) & 0xFFFFFF);
    assertNotEquals(0xAA0000, known.getRGB(3, 9) & 0xFFFFFF);
  }

  @Test
  void placeholderFilterDrawsSectionHeadingsThatExpire() throws Exception
  {
    final HttpResponse<byte[]> section =
        get(PLACEHOLDER + definition("{projectdoc-section:title=Summary|level=1}"));
    assertEquals("image/png", section.headers().firstValue("Content-Type").get());
    // The placeholder answer carries an Expires header, so the editor caches the drawn heading
    // only for a limited time.
    assertTrue(section.headers().firstValue("Expires").isPresent());
    // A level 1 heading is drawn taller than a level 4 heading with the same title.
    assertTrue(image(section).getHeight() > png(PLACEHOLDER
        + definition("{projectdoc-section:title=Summary|level=4}")).getHeight());
    assertEquals(404, get(PLACEHOLDER + definition("{info:title=Summary}")).statusCode());
  }

  @Test
  void sanitizerEscapesBracesInADefinitionsValues() throws Exception
  {
    final BufferedImage nested =
        png(PLACEHOLDER + definition("{projectdoc-section:title=A {b} c|level=2}"));
    final BufferedImage escaped =
        png(PLACEHOLDER + definition("{projectdoc-section:title=A \\{b\\} c|level=2}"));
    // Unescaped braces inside a value must yield the same image size as escaped ones, which shows
    // that the sanitizer escapes them before drawing.
    assertEquals(escaped.getWidth(), nested.getWidth());
    assertEquals(escaped.getHeight(), nested.getHeight());
    // Without the closing "|level=2}" the definition draws differently, so equal sizes above are
    // not a coincidence of the title.
    assertNotEquals(escaped.getWidth(),
        png(PLACEHOLDER + definition("{projectdoc-section:title=A {b}")).getWidth());
    // A value that mixes an escaped bracket with braces, some escaped and some not, draws the same
    // as its counterpart.
    assertEquals(
        png(PLACEHOLDER + definition("{projectdoc-section:title=A \\[b \\{c\\}|level=2}")).getWidth(),
        png(PLACEHOLDER + definition("{projectdoc-section:title=A \\[b {c}|level=2}")).getWidth());
  }

  @Test
  void cacheFilterOpensTheDocumentCacheForTheApi() throws Exception
  {
    final long alpha = host.service(PageManager.class).getPage("RST", "Alpha").getId();
    final String document = new String(
        get("/rest/projectdoc-internal/1/caches/document/" + alpha).body(), StandardCharsets.UTF_8);
    // The answer must be the JSON of the document, starting with its confluenceDocumentId.
    assertTrue(document.startsWith("{\"confluenceDocumentId\":" + alpha + ","), document);
  }

  @Test
  void resolverReplacesTheTemplatesPlaceholdersFromThePage() throws Exception
  {
    final String resolver = SERVLETS + "resolver?template="
        + URLEncoder.encode("${Priority} of ${Name}", StandardCharsets.UTF_8);
    // Each ${...} is replaced by the page's property, and pageId takes the form SPACE:Title.
    assertEquals("high of Alpha", new String(get(resolver + "&pageId=RST:Alpha").body(),
        StandardCharsets.UTF_8));
    final String price = SERVLETS + "resolver?template="
        + URLEncoder.encode("${Priority} at $5", StandardCharsets.UTF_8);
    // A $ that is not followed by a brace is kept as text, so "$5" survives.
    assertEquals("high at $5", new String(get(price + "&pageId=RST:Alpha").body(),
        StandardCharsets.UTF_8));
    final String group = SERVLETS + "resolver?template="
        + URLEncoder.encode("${Nope} by {${Name}}", StandardCharsets.UTF_8);
    // An unknown property becomes empty, and the braces around a placeholder are dropped, so
    // "{${Name}}" yields "Alpha".
    assertEquals(" by Alpha", new String(get(group + "&pageId=RST:Alpha").body(),
        StandardCharsets.UTF_8));
    final HttpResponse<byte[]> unknown = get(resolver + "&spaceKey=NOPE");
    // An unknown space key is refused with a message naming the key, while an unknown page title
    // still answers 200.
    assertEquals(400, unknown.statusCode());
    assertEquals("Unknown space for key: NOPE", new String(unknown.body(), StandardCharsets.UTF_8));
    assertEquals(200, get(resolver + "&pageId=RST:Nowhere").statusCode());
  }

  // ***** Support *****

  /**
   * The editor's form of a macro definition: the URL-safe Base64 of its wiki markup.
   */
  private static String definition(final String markup)
  {
    // The Base64 URL alphabet can still end in '=' padding, so the result is URL-encoded as well.
    return URLEncoder.encode(
        Base64.getUrlEncoder().encodeToString(markup.getBytes(StandardCharsets.UTF_8)),
        StandardCharsets.UTF_8);
  }

  private static BufferedImage png(final String path) throws Exception
  {
    final HttpResponse<byte[]> response = get(path);
    assertEquals(200, response.statusCode(), path);
    assertEquals("image/png", response.headers().firstValue("Content-Type").get());
    return image(response);
  }

  private static BufferedImage image(final HttpResponse<byte[]> response) throws Exception
  {
    return ImageIO.read(new ByteArrayInputStream(response.body()));
  }

  private static HttpResponse<byte[]> get(final String path) throws Exception
  {
    // The request is a plain GET built from the host's base URL, with a new client for each call.
    return HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(host.baseUrl() + path)).build(),
        HttpResponse.BodyHandlers.ofByteArray());
  }
}
