package de.cytetix.projectdoc.atlassian.confluence.tools.jsoup;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Extracts text from HTML by walking the jSoup tree with a visitor; the visitor collects the text
 * and returns it as its string representation.
 */
public final class JSoupHtmlToText
{
  // ****************************** Inner Classes *******************************

  /**
   * Collects the text as it is, including whitespace; a br element and the end of a block element
   * start a new line if more text follows.
   */
  public static final class PlainTextVisitor implements NodeVisitor
  {
    // ********************************* Fields *********************************

    private final StringBuilder buffer = new StringBuilder(1024);

    /**
     * Set by a br or by the end of a block. The newline is written only before the next non-empty
     * text, so trailing breaks add nothing.
     */
    private boolean newlinePending;

    // ****************************** Constructors ******************************

    private PlainTextVisitor()
    {
    }

    public static PlainTextVisitor create()
    {
      return new PlainTextVisitor();
    }

    // ********************************* Methods ********************************

    @Override
    public void head(final Node node, final int depth)
    {
      if (node instanceof TextNode)
      {
        // getWholeText keeps the whitespace as it is in the source, unlike text(), which
        // normalizes it.
        final String text = ((TextNode) node).getWholeText();
        if (!text.isEmpty())
        {
          // No newline before the first text, so a leading br or block gives no empty first line.
          if (newlinePending && buffer.length() > 0)
          {
            buffer.append('\n');
          }
          newlinePending = false;
          buffer.append(text);
        }
      }
      else if ("br".equals(node.nodeName()))
      {
        // Several breaks in a row still give a single newline, because the flag only records that
        // one is pending.
        newlinePending = true;
      }
    }

    @Override
    public void tail(final Node node, final int depth)
    {
      if (node instanceof Element && ((Element) node).isBlock())
      {
        newlinePending = true;
      }
    }

    @Override
    public String toString()
    {
      return buffer.toString();
    }
  }

  // ****************************** Constructors ******************************

  private JSoupHtmlToText()
  {
  }

  // ****************************** Methods ***********************************

  public static String toText(final Element element)
  {
    return toText(element, PlainTextVisitor.create());
  }

  public static String toText(final String html, final NodeVisitor visitor)
  {
    // Parsed as a body fragment, so a snippet without html or body tags still has a body to walk.
    return toText(Jsoup.parseBodyFragment(html).body(), visitor);
  }

  /**
   * Returns the string representation of the visitor after it walked the element.
   */
  public static String toText(final Element element, final NodeVisitor visitor)
  {
    NodeTraversor.traverse(visitor, element);
    return visitor.toString();
  }
}
