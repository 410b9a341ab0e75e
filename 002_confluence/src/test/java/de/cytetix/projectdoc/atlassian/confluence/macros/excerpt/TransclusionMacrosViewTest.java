/*
 * Starts a host for space TRANS and checks the Target page, whose macros sit between the numbered
 * paragraphs "<p>1:</p>" to "<p>10:</p>", with "<p>end</p>" after the last. Each expected pair
 * names a paragraph and a fragment that must lie within that paragraph's slice of the page.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cytetix.projectdoc.atlassian.confluence.macros.MacroViewTestBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The transclusion macros (transclusion, by reference, to text, random static,
 * transclude documents, aspect sections, section compiler by reference, page
 * include), viewed through the host: each output follows its numbered
 * paragraph.
 */
class TransclusionMacrosViewTest extends MacroViewTestBase
{
  @BeforeAll
  static void startHost() throws Exception
  {
    start("TransclusionMacrosViewTest");
  }

  @Test
  void sectionsOfOtherDocumentsAreTranscluded() throws Exception
  {
    final String target = view("TRANS", "Target");
    final String source = "href=\"/display/TRANS/Source#Source-Intro\">Source</a>";
    final String other = "<p>Other details.</p></div></div></fieldset>";
    final String[][] expected = {{"1", source}, {"1", "<p>Intro <b>text</b>.</p>"},
        {"2", "href=\"/display/TRANS/Other#Other-Details\">Other</a>"}, {"2", other},
        {"3", "<p>3:</p> Intro text.\n<p>4:"}, {"4", "<p>4:</p><p>A quote.</p>\n<p>5:"},
        {"5", "<h1 id=\"Other-Other\""}, {"5", other}, {"6", other}, {"7", other},
        {"8", cell("short-description", "the-other-")}, {"8", "<p>Other details.</p>"},
        {"9", "<div class=\"title\">Nothing to transclude</div>"},
        {"10", "<div class=\"title\">Transclusion without constraint</div>"}};
    for (final String[] output : expected)
    {
      // Paragraph 10 is the last, so its slice ends at the end marker instead of a paragraph 11.
      final int number = Integer.parseInt(output[0]);
      // The slice ends 8 characters into the next marker; for number 3 it takes "<p>4:</" from
      // "<p>4:</p>", so the expected fragment ending in "\n<p>4:" still fits inside it.
      final String part = target.substring(target.indexOf("<p>" + number + ":</p>"),
          target.indexOf(number < 10 ? "<p>" + (number + 1) + ":</p>" : "<p>end</p>") + 8);
      assertTrue(part.contains(output[1]), output[1] + " in " + part);
    }
  }
}
