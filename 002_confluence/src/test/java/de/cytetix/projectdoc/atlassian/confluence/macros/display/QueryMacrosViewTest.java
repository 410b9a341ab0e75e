/*
 * Starts a host for spaces QRY, LOC and SHN, registers a tasks-report macro that prints the
 * parameters it is handed, then checks the query macros by viewing pages and, in two tests, by
 * posting new pages first. The macro is registered right after start in the @BeforeAll method, so
 * it is in place before any page holding a tasks report is viewed. Every assertion searches the
 * rendered HTML for an exact fragment and carries the whole page as its failure message.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import de.cytetix.projectdoc.atlassian.confluence.macros.MacroViewTestBase;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The query macros (display table, list and template list, index entries
 * table and index card, tasks report, tour by property, section index), viewed
 * through the host: they find the documents of the space through the index.
 */
class QueryMacrosViewTest extends MacroViewTestBase
{
  @BeforeAll
  static void startHost() throws Exception
  {
    start("QueryMacrosViewTest");
    // Confluence's own tasks report, which the core's report renders into: shows its parameters
    host.service(XhtmlContent.class).registerMacro("tasks-report-macro", new Macro()
    {
      @Override
      public String execute(final Map<String, String> parameters, final String body,
          final ConversionContext context)
      {
        // Copying into a TreeMap prints the parameters sorted by key; a map holding only
        // status=incomplete and pages=2,3 prints as tasks{pages=2,3, status=incomplete}, whatever
        // order the caller's map had.
        return "tasks" + new TreeMap<>(parameters);
      }

      @Override
      public BodyType getBodyType()
      {
        // NONE and BLOCK declare that the macro takes no body and that its output stands as a
        // block.
        return BodyType.NONE;
      }

      @Override
      public OutputType getOutputType()
      {
        return OutputType.BLOCK;
      }
    });
  }

  @Test
  void documentsOfTheSpaceAreFoundAndRendered() throws Exception
  {
    final String home = view("QRY", "Home");
    // "pages=2,3" and "status=incomplete" come from the registered macro above; 3 is Beta's id, as
    // Beta's list link shows.
    for (final String expected : new String[] {cell("name", "alpha"), cell("priority", "low"),
        "<li><a href=\"/display/QRY/Beta\" data-projectdoc-id=\"3\" title=\"Second.\">Beta</a></li>",
        "<li>Alpha (high)</li>\n  <li>Beta (low)</li>", "pages=2,3", "status=incomplete",
        "<p>5:<div class=\"table-wrap\">\n<table data-projectdoc-result=\"2, 3\"",
        "<legend title=\"Transcluded content\"><a title=\" Beta (QRY)\"", "<p>Use it.</p>",
        "<div class=\"title\">Query without constraint</div>",
        "<p>10:<p><i>No documents found.</i></p></p>"})
    {
      assertTrue(home.contains(expected), expected + " in " + home);
    }
    // sorted descending by a property only Alpha has: Beta, which lacks it, comes last
    final String descending = home.substring(home.indexOf("<p>8:"));
    assertTrue(descending.contains("Alpha</a></li>\n  <li><a href=\"/display/QRY/Beta\""),
        descending);

    final String alpha = view("QRY", "Alpha");
    // On Alpha the table lists only document 3 and shows its low priority.
    assertTrue(alpha.contains("<table data-projectdoc-result=\"3\"")
        && alpha.contains(cell("priority", "low")), alpha);

    final String beta = view("QRY", "Beta");
    // Section index links point to anchors built from page title and heading, such as #Beta-Usage.
    assertTrue(beta.contains("<a href=\"#Beta-Usage\">Usage</a>")
        && beta.contains("<a href=\"#Beta-Limits\">Limits</a>"), beta);
  }

  @Test
  void localSearchSpaceIsFollowedAfterTheSearchSpaceIsShown() throws Exception
  {
    // the space's search space without its local one is shown first, then the query follows it
    final String home = view("LOC", "Home");
    // Both halves must hold: the search space LOC is printed first, and the list then holds Alpha
    // from space QRY.
    assertTrue(home.contains("<p>1:LOC</p>")
        && home.contains("<li><a href=\"/display/QRY/Alpha\""), home);
  }

  @Test
  void tourByPropertySkipsAMissingProperty() throws Exception
  {
    final String alpha = view("QRY", "Alpha");
    // Paragraph U still renders its table with result 3 even though a property it tours is missing
    // on a document.
    assertTrue(alpha.contains("<p>U:<div class=\"table-wrap\">\n<table data-projectdoc-result=\"3\""),
        alpha);
  }

  @Test
  void templateOfASelectedColumnIsRenderedAsItIsInAList() throws Exception
  {
    // The posted page selects Name through the template #Name{${Name} (${Priority})} plus Short
    // Description, renders it as a definition list sorted by Name, and must be accepted with
    // status 200.
    assertEquals(200, host.send("POST", "/pages/QRY/Templates?parentTitle=Home",
        "<p>D:<ac:structured-macro ac:name=\"projectdoc-display-table\">"
            + "<ac:parameter ac:name=\"doctype\">topic</ac:parameter>"
            + "<ac:parameter ac:name=\"select\">#Name{${Name} (${Priority})}, Short Description"
            + "</ac:parameter><ac:parameter ac:name=\"render-mode\">definition</ac:parameter>"
            + "<ac:parameter ac:name=\"sort-by\">Name</ac:parameter></ac:structured-macro></p>")
        .statusCode());
    final String templates = view("QRY", "Templates");
    // The term reads "Alpha (high)", the same text the template gives in a plain list on Home.
    assertTrue(templates.contains("<dt>Alpha (high)</dt>\n  <dd>First.</dd>\n  <dt>Beta (low)</dt>"),
        templates);
  }

  @Test
  void seeLinkOfAShortNameLeadsToTheEntryOfANameStartingWithADigit() throws Exception
  {
    // The title "3D Printing" is sent URL-encoded; the page is a term with short name 3DP.
    assertEquals(200, host.send("POST", "/pages/SHN/3D%20Printing",
        "<ac:structured-macro ac:name=\"projectdoc-properties-marker\"><ac:rich-text-body><table>"
            + "<tbody><tr><th>Doctype</th><td>term</td><td></td></tr>"
            + "<tr><th>Short Description</th><td>In three dimensions.</td><td></td></tr>"
            + "<tr><th>Short Name</th><td>3DP</td><td></td></tr></tbody></table>"
            + "</ac:rich-text-body></ac:structured-macro>").statusCode());
    // insert-short-names adds an entry for each short name that points to the entry of its full
    // name.
    assertEquals(200, host.send("POST", "/pages/SHN/Glossary",
        "<p>G:<ac:structured-macro ac:name=\"projectdoc-display-table\">"
            + "<ac:parameter ac:name=\"doctype\">term</ac:parameter>"
            + "<ac:parameter ac:name=\"select\">Name, Short Description</ac:parameter>"
            + "<ac:parameter ac:name=\"insert-short-names\">true</ac:parameter>"
            + "<ac:parameter ac:name=\"render-mode\">definition</ac:parameter></ac:structured-macro>"
            + "</p>").statusCode());
    final String glossary = view("SHN", "Glossary");
    // The See link and the term entry must share the anchor projectdoc_index__id-3D-Printing: the
    // space becomes a hyphen and the leading digit stays after the prefix.
    assertTrue(glossary.contains("<dd>See <a href=\"#projectdoc_index__id-3D-Printing\">")
        && glossary.contains("<dt id=\"projectdoc_index__id-3D-Printing\">"), glossary);
  }

  @Test
  void currencyColumnsAreSummedWithTheirCents() throws Exception
  {
    final String home = view("QRY", "Home");
    // The summed price cell must read 3.75, keeping its cents, while cell receives the value as
    // 3-75.
    assertTrue(home.contains("projectdoc-calculated-value  " + cell("price", "3-75") + "\">3.75</td>"),
        home);
  }
}
