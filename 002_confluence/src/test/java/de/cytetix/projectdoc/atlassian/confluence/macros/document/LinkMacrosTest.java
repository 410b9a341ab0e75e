/*
 * Starts a host for space LNK and checks the HTML of the link macros on Alpha and Beta: links to
 * other documents labelled and titled from their properties, a section anchor, external links, an
 * attachment link and a create button for a title with no page. Every fragment must match exactly,
 * spacing and attribute order included.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cytetix.projectdoc.atlassian.confluence.macros.MacroViewTestBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The link macros on pages viewed in the host: links to the other documents
 * of the space, labelled and titled from their properties.
 */
class LinkMacrosTest extends MacroViewTestBase
{
  // ****************************** Initialization ****************************

  @BeforeAll
  static void startHost() throws Exception
  {
    start("LinkMacrosTest");
  }

  // ********************************* Tests **********************************

  @Test
  void linksPointToTheDocumentsOfTheSpace() throws Exception
  {
    final String alpha = view("LNK", "Alpha");
    // Shared fragment of every link to Beta: id 2 and Beta's short description as the title.
    final String toBeta = "data-projectdoc-id=\"2\"  title=\"Second doc.\"href=\"/display/LNK/Beta\">";
    assertTrue(alpha.contains("W: <a class=\"projectdoc-doctype-glossary-item projectdoc-glossary-item\" "
        + toBeta + "Beta Term</a>"));
    assertTrue(alpha.contains("D: <a class=\"projectdoc-intra-site-link projectdoc-doctype-glossary-item"
        + " projectdoc-glossary-item\" " + toBeta + "Beta Term</a>"));
    assertTrue(alpha.contains(toBeta + "the beta</a>"));
    assertTrue(alpha.contains("T: <a class=\"projectdoc-doctype-glossary-item projectdoc-glossary-item\" "
        + toBeta + "Beta Term</a>"));
    assertTrue(alpha.contains("href=\"/display/LNK/Alpha#Alpha-Usage\">Usage</a>"));
    assertTrue(alpha.contains("M: Gamma</p>"));
    assertTrue(alpha.contains("E: <a href='http://127.0.0.1/docs/a.html'>Docs</a>"));
    // An external link with a refused scheme prints its error in place while the other links on
    // the page still render.
    assertTrue(alpha.contains("The macro failed to render: Invalid scheme for URL."));
    assertTrue(alpha.contains("A: <a href=\"/download/attachments/2/notes.txt\""
        + " data-projectdoc-attachment-filename=\"notes.txt\">notes.txt</a>"));
    assertTrue(alpha.contains("C1: <a href=\"/display/LNK/Beta\">Beta Term</a>"));
    // For the title Delta the macro renders a form button that creates the page from a blueprint;
    // the ampersands of its query are escaped as &amp;.
    assertTrue(alpha.contains("projectdoc-create-from-url-blueprint&amp;spaceKey=LNK&amp;title=Delta\">"
        + "<button type=\"submit\" class=\"aui-button create-from-template-button\">Create</button>"));

    final String beta = view("LNK", "Beta");
    assertTrue(beta.contains("title=\"First topic.\"href=\"/display/LNK/Alpha\">Alpha Topic</a>"));
    // Beta's attachment link shows the label "My notes" instead of the file name.
    assertTrue(beta.contains("data-projectdoc-attachment-filename=\"notes.txt\">My notes</a>"));
  }
}
