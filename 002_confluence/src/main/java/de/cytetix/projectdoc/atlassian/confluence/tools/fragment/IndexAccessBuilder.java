/*
 * Builds a navigation list from an HTML fragment. It parses the fragment with jsoup, and for each
 * span whose id begins with Index- it writes a list item that links to that id, using the span's
 * text as the label.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragment;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IndexAccessBuilder
{
  // ********************************** Tools *********************************

  public String createAccessPanel(final String htmlFragment)
  {
    final StringBuilder panel = new StringBuilder();

    final Document dom = Jsoup.parse(htmlFragment);
    final Elements spans = dom.getElementsByTag("span");

    // A fragment with no spans yields an empty string, while spans without a matching id still
    // yield a panel with an empty list.
    if (spans.isEmpty())
    {
      return "";
    }

    panel.append("<div class=\"projectdoc-index-access-panel\"><ul>");

    for (final Element span : spans)
    {
      final String id = span.attr("id");
      // jsoup returns an empty string for a missing attribute, so the prefix test filters such
      // spans out.
      if (id != null && id.startsWith("Index-"))
      {
        final String label = span.text();
        panel.append("<li><a href=\"#")
             .append(EncodingUtils.encodeHtmlAttributeValue(id)).append("\">")
             .append(EncodingUtils.htmlEncode(label))
             .append("</a></li>\n");
      }
    }

    panel.append("</ul></div>\n");

    return panel.toString();
  }

}
