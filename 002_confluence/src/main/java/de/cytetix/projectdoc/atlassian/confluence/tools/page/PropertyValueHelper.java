/*
 * Reduces an HTML short description to one leading block. The value is parsed with jsoup. If the
 * body opens directly with a block element, that block's inner HTML is returned, after its direct
 * block children and every node after it are dropped. Otherwise every top-level block element is
 * removed and the remaining body HTML is returned.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupConfigurator;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class PropertyValueHelper
{
  public String normalizeShortDescription(final String originalValue)
  {
    if (ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.isDebugEnabled())
    {
      ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.debug("Normalizing short description with JSoup: {}",
          originalValue);
    }

    final Document document = Jsoup.parse(originalValue);
    JSoupConfigurator.configureXmlParsing(document);

    final Elements children = document.body().children();
    if (!children.isEmpty())
    {
      // This is true only when no node at all, not even text, stands before the first element. So
      // "<p>A</p><p>B</p>" returns "A", while in "x<p>A</p>" the paragraph is removed and "x" is
      // returned.
      boolean first = children.get(0).previousSibling() == null;
      for (final Element child : children)
      {

        if (child.isBlock())
        {
          if (first)
          {
            handleElements(child);
            removeRightSiblings(child);
            return child.html();
          }
          else
          {
            // Non-block elements such as inline tags stay where they are; only blocks after the
            // start, or behind leading text, are dropped.
            child.remove();
          }
        }

        first = false;
      }
    }

    return document.body().html();
  }

  private void removeRightSiblings(final Element child)
  {
    Node node = child.nextSibling();
    while (node != null)
    {
      final Node remove = node;
      node = node.nextSibling();
      remove.remove();
    }
  }

  /**
   * Only direct children are checked, so a block nested deeper inside an inline child survives.
   */
  private void handleElements(final Element element)
  {
    for (final Element child : element.children())
    {
      if (child.isBlock())
      {
        child.remove();
      }
    }
  }
}
