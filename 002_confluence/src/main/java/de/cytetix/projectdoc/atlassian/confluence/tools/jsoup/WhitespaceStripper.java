/*
 * Strips whitespace by running an element's serialized HTML through HtmlUtils.strip, trimming it
 * and setting it back as the content. For a whole document, pretty printing is switched off first
 * and only the body is processed.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.jsoup;

import de.cytetix.projectdoc.atlassian.confluence.util.HtmlUtils;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Document.OutputSettings;
import org.jsoup.nodes.Element;

public class WhitespaceStripper
{
  public void clean(final Document document)
  {

    final OutputSettings outputSettings = document.outputSettings();
    outputSettings.prettyPrint(false);

    final Element body = document.body();
    clean(body);
  }

  public void clean(final Element element)
  {
    final String originalText = element.html();
    final String text = StringUtils.trim(HtmlUtils.strip(originalText));

    element.html(text);
  }
}
