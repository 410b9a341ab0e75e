/*
 * Starts a host once, gives it a licence with a null error so that the macros render instead of a
 * licence warning, and loads the BK space from the test resources. It then checks, over HTTP, the
 * pages that use the bookmarklet macros and the bookmarklet action. Host state is static and
 * shared by all three tests.
 */
package de.cytetix.projectdoc.extension.bookmarklets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.File;
import java.net.http.HttpResponse;

import confluence.host.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The macros and the action of the extension, run through the host.
 */
class BookmarkletJobsTest
{
  // ***** Fields *****

  private static Host host;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0);
    // The licence is set before the space is loaded and any page is rendered. A null error is the
    // valid case, for which the licence check renders nothing.
    host.service(PluginLicenseManager.class)
        .setLicense(new PluginLicense("test", "edition", "1", null));
    host.loadSpace(new File("src/test/resources/BookmarkletJobsTest/BK"));
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  // ***** Tests *****

  @Test
  void macrosRenderOnAPage() throws Exception
  {
    final HttpResponse<String> response = host.send("GET", "/display/BK/Bookmarklets", null);

    assertEquals(200, response.statusCode(), response.body());
    final String view = response.body();
    assertTrue(view.contains("<button type=\"submit\" id=\"projectdocBookmarkletFormButton\">"
        + "Convert to a bookmarklet</button>"));
    // The name appears HTML-escaped, so a page name containing angle brackets cannot inject markup
    // into the button label.
    assertTrue(view.contains("<span>Copy Say &lt;Hello&gt;</span>"));
    assertFalse(view.contains("Drag Say"));
    assertTrue(view.contains("<h2>Pretend being a</h2>"));
  }

  @Test
  void buttonWithoutANameRendersOnAPageThatIsNoDocument() throws Exception
  {
    final HttpResponse<String> response = host.send("GET", "/display/BK/Unnamed", null);

    assertEquals(200, response.statusCode(), response.body());
    // On a page without a document name, the button still renders, with an empty name after "Copy
    // ".
    assertTrue(response.body().contains("<span>Copy </span>"), response.body());
  }

  @Test
  void actionAnswersWithTheFieldsItReads() throws Exception
  {
    // The trailing pair sets the X-Host-User header to anonymous, so the action is requested as a
    // user who is not logged in.
    final HttpResponse<String> response = host.send("GET",
        "/admin/projectdoc-bookmarklet.action?name=Example&description=A+page&source=x",
        null, "X-Host-User", "anonymous");

    assertEquals(200, response.statusCode(), response.body());
    final String view = response.body();
    // The login link carries the URL-encoded path of the action in os_destination, which leads the
    // user back to the action after logging in.
    assertTrue(view.contains("href=\"/login.action?os_destination=%2Fadmin%2Fprojectdoc-bookmarklet"));
    // The doctype is not in the query but is shown as resource. The description parameter, with
    // "+" decoded to a space, lands in Short Description, and Description stays empty.
    assertTrue(view.contains("<th>Doctype</th><td>resource</td>"));
    assertTrue(view.contains("<th>Short Description</th><td>A page</td>"));
    assertTrue(view.contains("<th>Description</th><td></td>"));
  }
}
