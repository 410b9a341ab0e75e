package de.cytetix.projectdoc.atlassian.confluence.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import confluence.host.Host;

import org.junit.jupiter.api.AfterAll;

/**
 * Starts one licensed host per test class with the spaces of the class's test
 * folder and views its pages.
 */
public abstract class MacroViewTestBase
{
  // ***** Fields *****

  protected static Host host;

  // ***** Set up *****

  /**
   * Starts the host, gives it a licence and loads each space folder below
   * {@code src/test/resources/<folder>}.
   */
  protected static void start(final String folder) throws Exception
  {
    host = Host.start(0);
    host.service(PluginLicenseManager.class)
        .setLicense(new PluginLicense("name", "edition", "1", null));
    // Every entry in the folder is loaded as one space. listFiles returns null for a missing
    // folder, and the loop then throws.
    for (final File space : new File("src/test/resources/" + folder).listFiles())
    {
      host.loadSpace(space);
    }
  }

  /**
   * Every subclass inherits this static method, which stops the one host the class started.
   */
  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  // ***** Helpers *****

  /**
   * The view of the page, macros executed.
   */
  protected static String view(final String spaceKey, final String title) throws Exception
  {
    // URLEncoder turns spaces into "+", which a path does not decode, so they become %20; "My
    // Page" becomes "My%20Page".
    final HttpResponse<String> response = host.send("GET", "/display/" + spaceKey + '/'
        + URLEncoder.encode(title, StandardCharsets.UTF_8).replace("+", "%20"), null);
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  /**
   * The number of times the text occurs in the view.
   */
  protected static int count(final String view, final String text)
  {
    // The limit -1 keeps trailing empty parts, so a match at the very end counts. count("a,b,",
    // ",") splits into 3 parts and gives 2. Overlapping matches are not counted: "aaa" holds "aa"
    // once.
    return view.split(java.util.regex.Pattern.quote(text), -1).length - 1;
  }

  /**
   * The CSS classes of a property cell of the given name and value.
   */
  protected static String cell(final String name, final String value)
  {
    // cell("Flavour", "high") gives "projectdoc-property-key-Flavour
    // projectdoc-property-value-high".
    return "projectdoc-property-key-" + name + " projectdoc-property-value-" + value;
  }
}
