package de.cytetix.projectdoc.atlassian.confluence.macros.display;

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
    // Paragraphs that have no number in this list are matched by other content, such as a list
    // item, a table cell or an error title.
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
    // The two spaces in "<a  href" belong to the rendered output.
    final String parentOwner =
        "<a  href=\"/display/DISP/Parent\" data-projectdoc-id=\"2\">Jane</a></p>";
    // Both A and P must resolve to the owner of Parent, linked to Parent itself.
    assertTrue(child.contains("<p>A:" + parentOwner) && child.contains("<p>P:" + parentOwner)
        && child.contains("<p>O:Joe</p>") && child.contains("<p>N:Child</p>"), child);
  }

  @Test
  void markupAndMissingValuesAreShownAsText() throws Exception
  {
    final String viewer = view("DISP", "Viewer");
    for (final String expected : new String[] {
        "<td class=\"confluenceTd\">&lt;ul&gt;&lt;li&gt;one&lt;/li&gt;", "<p>15:none listed</p>",
        "<p>16:<br/></p>"})
    {
      assertTrue(viewer.contains(expected), expected + " in " + viewer);
    }
  }
}
