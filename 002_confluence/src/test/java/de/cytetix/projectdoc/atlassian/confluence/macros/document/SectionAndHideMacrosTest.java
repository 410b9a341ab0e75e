/*
 * Starts a host for space SEC and views Alpha and Beta both as the default user and with the
 * X-Host-User header set to anonymous, checking sections, content markers and the hide macros. The
 * same page is expected to render differently for each user, so every anonymous view is a request
 * of its own.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cytetix.projectdoc.atlassian.confluence.macros.MacroViewTestBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sections, content markers and the hide macros on pages viewed in the host,
 * as the stand-in admin and as the anonymous user.
 */
class SectionAndHideMacrosTest extends MacroViewTestBase
{
  // ****************************** Initialization ****************************

  @BeforeAll
  static void startHost() throws Exception
  {
    start("SectionAndHideMacrosTest");
  }

  // ********************************* Tests **********************************

  @Test
  void sectionsMarkersAndHiddenTextFollowPropertiesAndUser() throws Exception
  {
    final String alpha = view("Alpha");
    assertTrue(alpha.contains(">Overview</h1><p>Alpha overview text.</p>"));
    assertTrue(alpha.contains(">Empty</h1><p>Nothing yet.</p>"));
    assertTrue(alpha.contains("alpha-marker\" data-projectdoc-locator-pageid='1'><p>For experts only.</p>"));
    // An unknown role gives an error message in place of the hidden content.
    assertTrue(alpha.contains("Cannot render the content: Unknown role: nosuchrole"));
    assertTrue(alpha.contains("<p>Members see this.</p>"));
    assertTrue(alpha.contains("<p>Writer notes.</p>"));
    // The default user sees the code in clear, while the anonymous view below gets asterisks
    // instead.
    assertTrue(alpha.contains("Code: s3cret"));

    // Headers are passed as name and value pairs to the local view helper.
    final String alphaAnonymous = view("Alpha", "X-Host-User", "anonymous");
    assertTrue(alphaAnonymous.contains("<div class=\"projectdoc-hide\">Please log in.</div>"));
    assertTrue(alphaAnonymous.contains("<div class=\"projectdoc-hide\">Writers only.</div>"));
    assertTrue(alphaAnonymous.contains("Code: ******"));
    assertFalse(alphaAnonymous.contains("Members see this."));

    final String beta = view("Beta");
    assertTrue(beta.contains(">Details</h1><p>Beta details text.</p>"));
    // Alpha's expert-only marker must not show up on Beta.
    assertFalse(beta.contains("For experts only."));
    assertTrue(beta.contains("Signed-in text."));
    assertTrue(beta.contains("<th>Step</th>"));
    assertFalse(view("Beta", "X-Host-User", "anonymous").contains("Signed-in text."));
  }

  // ********************************* Helpers ********************************

  private static String view(final String title, final String... headers)
      throws Exception
  {
    // Fixes the space to SEC and passes any headers on to send; a GET carries no body, hence the
    // null.
    return host.send("GET", "/display/SEC/" + title, null, headers).body();
  }
}
