/*
 * Views pages of space BOX in a host started by the base class and checks the HTML that the box
 * macros render.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cytetix.projectdoc.atlassian.confluence.macros.MacroViewTestBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The box macros on pages viewed in the host.
 */
class BoxMacrosTest extends MacroViewTestBase
{
  // ****************************** Initialization ****************************

  @BeforeAll
  static void startHost() throws Exception
  {
    // Every space folder below this resource folder is loaded.
    start("BoxMacrosTest");
  }

  // ********************************* Tests **********************************

  @Test
  void boxesWrapTheirBodyWithTypeAndTitle() throws Exception
  {
    final String boxes = view("BOX", "Boxes");
    // Each type must appear as a CSS class suffix and as a data attribute, with title T-type and
    // body Body type.
    for (final String type : new String[] {"caution", "deprecated", "example", "fault",
        "feedback", "info", "note", "pending", "question", "references", "tip", "warning"})
    {
      assertTrue(boxes.contains("<div class=\"projectdoc-information-macro projectdoc-information-macro-"
          + type + "\" data-projectdoc-box-type=\"" + type + "\" title=\"T-" + type + "\""), type);
      assertTrue(boxes.contains("<div class=\"projectdoc-information-macro-body\"><p>Body " + type
          + "</p></div>"), type);
    }
    // The box titled T-labeled renders with the generic type.
    assertTrue(boxes.contains("data-projectdoc-box-type=\"generic\" title=\"T-labeled\""));
    // The version range parameters render as a title paragraph.
    assertTrue(boxes.contains("<p class=\"title\">From version 1.2 to 2.0</p>"));

    final String versions = view("BOX", "Versions");
    assertTrue(versions.contains("<p class=\"title\">Since version 3.1</p>"));
    // The tip box whose body is Tip as info carries has-no-icon and no title attribute.
    assertTrue(versions.contains("projectdoc-information-macro-tip has-no-icon\" data-projectdoc-box-type=\"tip\">"
        + "\n<div class=\"projectdoc-information-macro-body\"><p>Tip as info.</p>"));
  }
}
