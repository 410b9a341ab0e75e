package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import de.cytetix.projectdoc.atlassian.confluence.macros.MacroViewTestBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The macros that define a document's properties (marker, supplier, supplier
 * from documents, supply by attachment, aspect properties), viewed through the
 * host; the properties are stored and indexed on save.
 */
class DocumentPropertiesMacrosViewTest extends MacroViewTestBase
{
  @BeforeAll
  static void startHost() throws Exception
  {
    start("DocumentPropertiesMacrosViewTest");
  }

  @Test
  void suppliedPropertiesAreShownAndIndexed() throws Exception
  {
    final String topic = view("PROPS", "Topic");
    assertTrue(topic.contains(cell("doctype", "topic")), topic);
    assertTrue(topic.contains(cell("owner", "jane")), topic);
    assertTrue(topic.contains(cell("color", "blue")), topic);
    assertTrue(topic.contains(cell("size", "large")), topic);
    // by the aspect properties and by the supplier from documents macro
    assertEquals(2, count(topic, cell("level", "expert")), topic);
    // A supplier that finds neither documents nor properties shows a message instead of failing
    // the page.
    assertTrue(topic.contains("No documents and no properties"), topic);

    assertTrue(view("PROPS", "Base").contains(cell("level", "expert")));
    // A page without a doctype gets an error in place of its properties.
    assertTrue(view("PROPS", "Plain").contains("Doctype required"));

    // Home shows Topic's owner, color and level, so they were stored on save and can be found.
    final String home = view("PROPS", "Home");
    assertTrue(home.contains(cell("owner", "jane")) && home.contains(cell("color", "blue"))
        && home.contains(cell("level", "expert")), home);
  }

  @Test
  void childPositionFollowsAFixedHeadingNumberStartOfTheParent() throws Exception
  {
    // "*" on the first child of a page starting at 3 numbers it 3.1, no extra level
    final String section = view("PROPS", "Section");
    assertTrue(section.contains("counter-reset: h1 3 h2 h3 h4 h5 h6;"), section);
  }

  @Test
  void withoutLicenceOnlyTheMarkerIsRendered() throws Exception
  {
    final PluginLicenseManager licenses = host.service(PluginLicenseManager.class);
    // The licence is removed only for this test. The finally block restores it, so the other tests
    // keep a licence in whatever order they run.
    licenses.setLicense(null);
    try
    {
      final String topic = view("PROPS", "Topic");
      assertTrue(topic.contains(cell("doctype", "topic")), topic);
      // Five macros fall back to the licence message, while the marker still renders the doctype.
      assertEquals(5, count(topic, "License is not provided"), topic);
    }
    finally
    {
      licenses.setLicense(new PluginLicense("name", "edition", "1", null));
    }
  }
}
