/*
 * Starts a host for space DISP and checks the property display macros on the Viewer and Child
 * pages, plus a Leaf page that one test posts first and then views. Most fragments carry the
 * number of the paragraph they stand in, so the same text found elsewhere on the page does not
 * satisfy the check.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cytetix.projectdoc.atlassian.confluence.macros.MacroViewTestBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The macros that display properties of documents and of the space, viewed
 * through the host; each output is marked by the paragraph it stands in.
 */
class PropertyDisplayMacrosViewTest extends MacroViewTestBase
{
  @BeforeAll
  static void startHost() throws Exception
  {
    start("PropertyDisplayMacrosViewTest");
  }

  @Test
  void propertiesOfOtherDocumentsAndTheSpaceAreDisplayed() throws Exception
  {
    final String viewer = view("DISP", "Viewer");
    // Outputs that render as a list, a table cell or an error box are matched by their content
    // rather than by a paragraph number.
    for (final String expected : new String[] {"<p>1:Jane</p>", "<p>2:Jane of Parent</p>",
        "<p>3:<img class=\"confluence-embedded-image\" src=\"http://127.0.0.1/logo.png\"></p>",
        "<p>4:<a href=\"http://127.0.0.1/home\">Go</a></p>", "<li>two</li>\n</ol></p>",
        "<p>6:Jane</p>", "<p>7:Viewer / Jane</p>", "<td class=\"confluenceTd\">Owner</td>",
        "<p>9:Keep it short</p>", "<td class=\"confluenceTd\">Motto</td>", "<p>11:Viewer</p>",
        "<div class=\"title\">Invalid template</div>", "<p>13:no owner</p>",
        "<div class=\"title\">Recursive property</div>", "Check the property to display.",
        "<p>17:Display Home says ${Motto}</p>"})
    {
      assertTrue(viewer.contains(expected), expected + " in " + viewer);
    }

    final String child = view("DISP", "Child");
    final String parentOwner =
        "<a  href=\"/display/DISP/Parent\" data-projectdoc-id=\"2\">Jane</a></p>";
    // A and P must both show the parent's owner Jane linked to Parent, while O shows the child's
    // own owner Joe and N the child's name.
    assertTrue(child.contains("<p>A:" + parentOwner) && child.contains("<p>P:" + parentOwner)
        && child.contains("<p>O:Joe</p>") && child.contains("<p>N:Child</p>"), child);
  }

  @Test
  void ancestorTypeNamesAreCalculatedBesideAnAuthorsAncestorIds() throws Exception
  {
    // The posted page sets Parent by a page link and AncestorIds to 1 by hand, is placed under
    // Home, and must be accepted with status 200. Its transclusion macro asks for
    // AncestorTypeNames, which the page itself does not set.
    assertEquals(200, host.send("POST", "/pages/DISP/Leaf?parentTitle=Home",
        "<ac:structured-macro ac:name=\"projectdoc-properties-marker\"><ac:rich-text-body><table>"
            + "<tbody><tr><th>Doctype</th><td>topic</td><td></td></tr>"
            + "<tr><th>Parent</th><td><ac:link><ri:page ri:content-title=\"Parent\"/></ac:link>"
            + "</td><td></td></tr><tr><th>AncestorIds</th><td>1</td><td></td></tr></tbody></table>"
            + "</ac:rich-text-body></ac:structured-macro>"
            + "<p>T:<ac:structured-macro ac:name=\"projectdoc-transclusion-property-display\">"
            + "<ac:parameter ac:name=\"property-name\">AncestorTypeNames</ac:parameter>"
            + "</ac:structured-macro></p>").statusCode());
    final String leaf = view("DISP", "Leaf");
    // The page shows "Parent", so the type names are worked out even though the author supplied
    // the ancestor ids.
    assertTrue(leaf.contains("<p>T:Parent</p>"), leaf);
  }

  @Test
  void markupAndMissingValuesAreShownAsText() throws Exception
  {
    final String viewer = view("DISP", "Viewer");
    // Markup in a property value must appear escaped in its table cell; paragraphs 15 and 16 show
    // what stands in for a missing value.
    for (final String expected : new String[] {
        "<td class=\"confluenceTd\">&lt;ul&gt;&lt;li&gt;one&lt;/li&gt;", "<p>15:none listed</p>",
        "<p>16:<br/></p>"})
    {
      assertTrue(viewer.contains(expected), expected + " in " + viewer);
    }
  }
}
