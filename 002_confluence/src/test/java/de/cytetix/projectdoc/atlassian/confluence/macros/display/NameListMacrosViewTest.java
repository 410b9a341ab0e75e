/*
 * Starts a host for space NAMES and checks the name, tag, role and term list macros on the Lists
 * and Alpha pages by substring search. Outputs are found by their numbered paragraph prefixes such
 * as "<p>3:", which ties each expected link to one macro on the page.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cytetix.projectdoc.atlassian.confluence.macros.MacroViewTestBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The name, tag, role and term lists, viewed through the host: each name links
 * the document of that name and doctype, an unknown name without a blueprint stays text.
 */
class NameListMacrosViewTest extends MacroViewTestBase
{
  @BeforeAll
  static void startHost() throws Exception
  {
    start("NameListMacrosViewTest");
  }

  @Test
  void namesLinkTheirDocuments() throws Exception
  {
    final String lists = view("NAMES", "Lists");
    final String alpha = "href=\"/display/NAMES/Alpha\" data-projectdoc-id=\"2\" title=\"First.\">"
        + "<span data-projectdoc-doctype='topic'>Alpha</span></a></li>";
    final String guide = "<a class=\"projectdoc-namelist\" href=\"/display/NAMES/Guide\"";
    // Each fragment is checked on its own, and the message carries both the fragment and the whole
    // page, so a failure names the output that went missing.
    for (final String expected : new String[] {"<p>1:<ul class=\"projectdoc-namelist\">", alpha,
        "<span data-projectdoc-doctype='topic'>Beta</span>",
        "<span data-projectdoc-hint-name='undefined' data-projectdoc-doctype='topic'>Gamma</span>",
        "<p>3:" + guide, "<p>4:" + guide,
        "<p>5:<a class=\"projectdoc-namelist\" href=\"/display/NAMES/Editor\"",
        "<div class=\"title\">Invalid match specification</div>"})
    {
      assertTrue(lists.contains(expected), expected + " in " + lists);
    }
    // The Alpha link fragment, id 2 and title "First.", is expected exactly twice on the page.
    assertTrue(count(lists, alpha) == 2, lists);

    final String term = view("NAMES", "Alpha");
    assertTrue(term.contains("<p>T:<a class=\"projectdoc-namelist\" href=\"/display/NAMES/Beta\""),
        term);
  }

  @Test
  void singleNamesAreRestrictedEncodedAndClosed() throws Exception
  {
    final String lists = view("NAMES", "Lists");
    assertTrue(lists.contains("<abbrev title=\"Alpha\">Alpha</abbrev></span></a> after</p>"), lists);
    // The ampersand in Q&A must come out as &amp; inside the doctype span.
    assertTrue(lists.contains("<span data-projectdoc-doctype='topic'>Q&amp;A</span></a></p>"), lists);

    final String term = view("NAMES", "Alpha");
    // On Alpha, the U macro finds nothing and puts its empty-result paragraph inside the numbered
    // paragraph.
    assertTrue(term.contains("<p>U:<p><i>No documents found.</i></p>"), term);
  }
}
