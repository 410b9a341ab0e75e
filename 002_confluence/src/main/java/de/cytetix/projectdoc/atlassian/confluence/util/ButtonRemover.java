/*
 * Removes Confluence template buttons, meaning elements whose ac:name attribute is
 * create-from-template, from page storage markup. The string overload passes the fragment through
 * CdataWorkaround so that CDATA sections survive JSoup parsing. It then removes the buttons from
 * the parsed document, serialises the root element's children into a buffer and reverses the CDATA
 * escaping. The Element overload removes buttons in place, and the Document overload casts around
 * it.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Provides methods to remove template buttons from a page.
 *
 */
// CHECKSTYLE:OFF: Utility class only
public class ButtonRemover
{
  public static String removeTemplateButtons(final String pageFragment)
  {
    if (ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.isDebugEnabled())
    {
      ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.debug(
          "Parsing with JSoup (CDATA) to remove template buttons: {} characters",
          pageFragment.length());
    }
    // Passing false selects XML parsing, with the fragment wrapped in a body element before it is
    // parsed.
    final CdataWorkaround cdataEscaped = new CdataWorkaround(pageFragment,
        false);
    final Document document = cdataEscaped.parse();

    removeTemplateButtons(document);
    final Element htmlBody = JSoupUtils.getRootElement(document);

    final StringBuilder buffer = cdataEscaped.createBuffer();
    // Only the root element's children are serialised, which leaves the root tag itself out of the
    // result.
    for (final Node child : htmlBody.childNodes())
    {
      buffer.append(child.toString());
    }
    final String unescaped = cdataEscaped.decode(buffer);
    return unescaped;
  }

  public static Element removeTemplateButtons(final Element pageFragment)
  {
    final Elements buttonElements = pageFragment.getElementsByAttributeValue(
        "ac:name", "create-from-template");

    if (buttonElements.isEmpty())
    {
      return pageFragment;
    }

    for (final Element buttonElement : buttonElements)
    {
      final Element parent = buttonElement.parent();
      // A paragraph that holds nothing but the button is removed whole, so no empty p is left
      // behind; otherwise only the button is removed.
      if (parent.childNodeSize() == 1 && "p".equals(parent.tagName()))
      {
        parent.remove();
      }
      else
      {
        buttonElement.remove();
      }
    }

    return pageFragment;
  }

  public static Document removeTemplateButtons(final Document pageFragment)
  {
    // The Element overload returns the same instance it receives, so casting the result back to
    // Document holds.
    return (Document) removeTemplateButtons((Element) pageFragment);
  }
}
