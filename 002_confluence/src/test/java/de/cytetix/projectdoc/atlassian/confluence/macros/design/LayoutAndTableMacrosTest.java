/*
 * Starts one host for the class, then requests the Layout, Source, Tables and Values pages of
 * space LAY and checks the returned HTML with substring assertions. Each test views its page
 * afresh, so the tests share only the host started in the @BeforeAll method and no rendered
 * string, and their order does not matter. The expected fragments are exact, down to double
 * spaces, newlines and attribute order. A change in a macro's whitespace or attributes therefore
 * fails these checks even when the visible page looks the same.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.design;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cytetix.projectdoc.atlassian.confluence.macros.MacroViewTestBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The layout, list, table, quote and selection macros on pages viewed in the
 * host; quotes and citations read the properties of the other document.
 */
class LayoutAndTableMacrosTest extends MacroViewTestBase
{
  // ****************************** Initialization ****************************

  @BeforeAll
  static void startHost() throws Exception
  {
    // The name given here selects this class's fixtures; it has to run before any view call, which
    // is why it sits in a static @BeforeAll method.
    start("LayoutAndTableMacrosTest");
  }

  // ********************************* Tests **********************************

  @Test
  void layoutTablesQuotesAndSelectionsRender() throws Exception
  {
    final String layout = view("LAY", "Layout");
    // The button's onclick target is the Source page, and data-projectdoc-id 2 is the id the check
    // expects on it.
    assertTrue(layout.contains("<button type=\"button\" class=\"aui-button action-button projectdoc-button\""
        + " onclick=\"location.href='/display/LAY/Source'\" data-projectdoc-id=\"2\">Go</button>"));
    assertTrue(layout.contains("<div class=\"projectdoc-aside-panel-header panelHeader\">Aside</div>"
        + "<div class=\"projectdoc-aside-panel-content panelContent\"><p>Aside body.</p></div>"));
    assertTrue(layout.contains("style=\"background-image: url(http://127.0.0.1/x.png);"));
    assertTrue(layout.contains("<section class=\"projectdoc-layout-element\"><p>Laid out.</p></section>"));
    assertTrue(layout.contains("<p><span class=\"x\">Spanned</span></p>"));
    assertTrue(layout.contains("<div  class=\"projectdoc-steps\"><ol><li>One</li><li>Two</li></ol></div>"));
    assertTrue(layout.contains("<dt>Term A</dt>\n  <dd>Def A</dd>"));
    // Term B keeps its bold markup while Term C's markup is expected escaped as text, so the two
    // checks pin two different ways a definition is rendered.
    assertTrue(layout.contains("<dt>Term B</dt>\n  <dd><b>Def B</b></dd>"));
    assertTrue(layout.contains("<dt>Term C</dt>\n  <dd>&lt;b&gt;Def C&lt;/b&gt;</dd>"));
    assertTrue(layout.contains("<div class=\"title\">Empty definition list</div>"));
    assertTrue(layout.contains("Count: 3</p>"));
    // The two table checks differ: the first expects two rows joined by a newline, the second a
    // single row followed by two spaces before the closing tbody, so each pins a separate table on
    // the page.
    assertTrue(layout.contains("<tbody><tr><td class=\"confluenceTd\">x</td></tr>\n"
        + "<tr><td class=\"confluenceTd\">y</td></tr>\n  </tbody>"));
    assertTrue(layout.contains("<tbody><tr><td class=\"confluenceTd\">x</td></tr>  </tbody>"));
    assertTrue(layout.contains("<p>To be or not.</p>\n<cite>Shakespeare. <a href='/display/LAY/Source'>Hamlet</a>."));
    assertTrue(layout.contains("<cite><a href='http://127.0.0.1/ann'>Ann</a></cite>"));
    // A macro given a URL with a refused scheme is expected to print its error in place while the
    // rest of the page still renders.
    assertTrue(layout.contains("The macro failed to render: Invalid scheme for URL."));
    assertTrue(layout.contains("Cite: <a href=\"/display/LAY/Source\" title=\"A play.\">Hamlet</a> (Shakespeare)"));
    assertTrue(layout.contains("aui-lozenge-pd-iteration-finished"));
    assertTrue(layout.contains(">Finished</span>"));
    assertTrue(layout.contains("<span class='pd-document-property-value-high projectdoc-selection'"
        + " data-projectdoc-id=\"1\">High</span>"));

    // Source quotes and cites Layout back, so these checks read Layout's properties, such as its
    // short description "Layout page.", from the other side.
    final String source = view("LAY", "Source");
    assertTrue(source.contains("Count: <span class='n'>2</span>"));
    assertTrue(source.contains("Cite: <a href=\"/display/LAY/Layout\" title=\"Layout page.\">Layout</a></p>"));
    assertTrue(source.contains("<cite>Anonymous. <a href='/display/LAY/Layout'>Layout</a></cite>"));
  }

  @Test
  void buttonUrlWithQuoteStaysInsideItsScriptString() throws Exception
  {
    final String layout = view("LAY", "Layout");
    // The apostrophe in the URL must come out as a backslash followed by the HTML entity for a
    // single quote, so it cannot end the single-quoted string in the onclick attribute; the whole
    // page is the failure message.
    assertTrue(layout.contains(
        "onclick=\"location.href='http://127.0.0.1/docs/it\\&#39;s.html'\">Docs</button>"), layout);
  }

  @Test
  void mergedTablesKeepColumnStylesAndDiscardRowsByTasks() throws Exception
  {
    final String tables = view("LAY", "Tables");
    // Both the header cell and a body cell must carry the 30% width, so the merged table repeats
    // the column style on every cell it emits for that column.
    assertTrue(tables.contains("<th class=\"confluenceTh\" style=\"width: 30%\" data-column=\"1\""
        + " tabindex=\"0\">Size</th>"));
    assertTrue(tables.contains("<td class=\"confluenceTd\" style=\"width: 30%\">2</td>"));
    // Rows holding "Written" and "Planned" must be gone, while the rows with an open task and with
    // no steps must stay.
    assertFalse(tables.contains("Written"));
    assertTrue(tables.contains("<td class=\"confluenceTd\">Open task</td>"));
    assertFalse(tables.contains("Planned"));
    assertTrue(tables.contains("<td class=\"confluenceTd\">No steps</td>"));
  }

  @Test
  void iterationOutsideTheKnownOnesRenders() throws Exception
  {
    // The Values page is only checked for the planned lozenge class.
    assertTrue(view("LAY", "Values").contains("class='aui-lozenge aui-lozenge-pd-iteration-planned'"));
  }
}
