/*
 * Runs the arc42 add-on in a host started from the ARC space resources and checks its behaviour
 * through HTTP requests and host services. Creating the volume blueprint puts the section pages
 * below the volume. A section provider sets the page name, while the overview provider leaves it
 * unset. The subspace blueprint puts its homepages below the new page. The install page renders
 * for a GET. Host and page manager are static and shared, so pages created by one test remain in
 * the space for the tests that follow.
 */
package de.cytetix.projectdoc.atlassian.confluence.volume.arc42;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;

import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionGlossaryContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionOverviewContextProvider;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import confluence.host.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the arc42 add-on, run through the host.
 */
class Arc42JobsTest
{
  // ***** Constants *****

  private static final String PLUGIN_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-arc42:";

  /**
   * Context key under which a section provider stores the page name;
   * sectionProviderNamesItsSection reads it back.
   */
  private static final String NAME = "projectdoc.doctype.common.name";

  // ***** Fields *****

  private static Host host;

  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0, new File("src/test/resources/ARC"));
    pageManager = host.service(PageManager.class);
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  // ***** Tests *****

  @Test
  void volumeGetsItsSectionPages() throws Exception
  {
    create("projectdoc-volume-swad-arc42-blueprint", "Shop");

    final Page volume = pageManager.getPage("ARC", "Shop");
    // The children are counted through a set, so a page listed twice counts only once.
    assertEquals(13, new HashSet<>(volume.getChildren()).size());
    // Section page titles carry the volume title as a suffix, as in "Design Decisions - Shop" for
    // the volume "Shop".
    assertEquals(volume, pageManager.getPage("ARC", "Design Decisions - Shop").getParent());
  }

  @Test
  void sectionProviderNamesItsSection() throws Exception
  {
    assertEquals("Glossary", provide(ProjectDocSwadSectionGlossaryContextProvider.class).get(NAME));
    // Null shows the overview provider adds no name, following the base class rule that pages
    // which are not sections keep the name they are given.
    assertEquals(null, provide(ProjectDocSwadSectionOverviewContextProvider.class).get(NAME));
  }

  @Test
  void subspaceGetsItsHomepages() throws Exception
  {
    create("de.cytetix.projectdoc.arc42.subspace-arc42-main-blueprint", "Backend");

    // The section homepage of the subspace hangs directly below the page created from the subspace
    // blueprint.
    assertEquals("Backend",
        pageManager.getPage("ARC", "arc42 Sections - Backend").getParent().getTitle());
    assertNotNull(pageManager.getPage("ARC", "Software Architectures - Backend"));
  }

  @Test
  void interfaceTypeShowsItsLabel() throws Exception
  {
    assertTrue(host.send("GET", "/display/ARC/Interfaces", null).body().contains(">External<"));
  }

  @Test
  void installScreenShowsForAnAdministrator() throws Exception
  {
    final String path = "/plugins/servlet/projectdoc/arc42/install";
    assertTrue(host.send("GET", path, null).body().contains("arc42 installed"));
  }

  // ***** Helpers *****

  private static void create(final String blueprint, final String title) throws Exception
  {
    // The title is not URL-encoded, so callers must pass titles that are already valid in a query
    // string, such as "Shop" or "Backend". PLUGIN_KEY ends in a colon, so the concatenation forms
    // a complete module key.
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + PLUGIN_KEY + blueprint + "&spaceKey=ARC&title=" + title + "&parentTitle=Home", null);
    // The response body is passed as the failure message, so a failed creation shows what the
    // server answered.
    assertEquals(200, response.statusCode(), response.body());
  }

  private static Map<String, Object> provide(final Class<?> provider)
  {
    // The context holds only the space key; the provider fills the rest of this map and returns
    // it.
    final Map<String, Object> context = new HashMap<>();
    context.put("spaceKey", "ARC");
    // The module is looked up by the plugin key joined with the provider's fully qualified class
    // name; a module that is not a blueprint context provider fails the cast with
    // ClassCastException.
    return ((AbstractBlueprintContextProvider) host.module(PLUGIN_KEY + provider.getName()))
        .getContextMap(context);
  }
}
