/*
 * Removes or converts HTML line breaks in jsoup trees. clean deletes every br element in place,
 * hasSingleBr tests for a lone break, and the replaceWithNewLines methods hand a fresh
 * text-collecting visitor to JSoupHtmlToText, which turns each br into at most one newline.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.jsoup;

import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

public class BrRemover
{

  // ****************************** Inner Classes *******************************

  private static class Visitor implements NodeVisitor
  {

    // ********************************* Fields *********************************

    private final StringBuilder buffer = new StringBuilder(1024);

    // ********************************* Methods ********************************

    @Override
    public void head(final Node node, final int depth)
    {
      // Text nodes contribute their whole text minus one leading newline; elements add content
      // only through their text descendants.
      if (node instanceof TextNode)
      {
        final TextNode textNode = (TextNode) node;
        final String text = textNode.getWholeText();
        append(text);
      }
    }

    @Override
    public void tail(final Node node, final int depth)
    {
      final String name = node.nodeName();
      if ("br".equals(name))
      {
        // A br adds a newline only when the buffer is non-empty and does not already end in one,
        // so "a<br><br>b" collects "a", one newline and "b", and a leading br adds nothing.
        append('\n');
      }
    }

    private void append(final char character)
    {
      if (!endsWithNewline())
      {
        buffer.append(character);
      }
    }

    private void append(final String text)
    {
      final int length = text.length();
      if (length > 0)
      {
        // ignore leading newline
        if (text.charAt(0) != '\n')
        {
          buffer.append(text);
        }
        else if (length > 1)
        {
          buffer.append(text.substring(1));
        }
      }
    }

    private boolean endsWithNewline()
    {
      return buffer.length() == 0 || buffer.charAt(buffer.length() - 1) == '\n';
    }

    @Override
    public String toString()
    {
      return buffer.toString();
    }
  }

  // ********************************* Methods **********************************

  public void clean(final Element element)
  {
    final List<Element> brElements = element.getElementsByTag("br");
    if (!brElements.isEmpty())
    {
      for (int i = brElements.size() - 1; i >= 0; i--)
      {
        final Element br = brElements.get(i);
        br.remove();
      }
    }
  }

  public static boolean hasSingleBr(final Element element)
  {
    // True only when the element has exactly one child element and getElementsByTag, which also
    // counts the element itself, finds exactly one br, so a paragraph holding just a br qualifies.
    if (element.children().size() == 1)
    {
      final List<Element> brElements = element.getElementsByTag("br");

      if (brElements.size() == 1)
      {
        return true;
      }
    }
    return false;
  }

  public static String replaceWithNewLines(final String html)
  {
    // A new Visitor is created per call because it accumulates text in its own buffer.
    return JSoupHtmlToText.toText(html, new Visitor());
  }

  public static String replaceWithNewLines(final Element element)
  {
    return JSoupHtmlToText.toText(element, new Visitor());
  }
}
