package de.cytetix.projectdoc.atlassian.confluence.tools.jsoup;

import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceDocumentParserHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.CdataWorkaround;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Some utility methods for working with JSoup.
 */
public class JSoupUtils
{
  // --- constructors ---------------------------------------------------------

  private JSoupUtils()
  {
    // prevent instantiation.
  }

  // --- business -------------------------------------------------------------

  // /CLOVER:OFF

  /**
   * Creates a HTML representation of the elements below the specified element
   * including all tags.
   *
   * @param element
   *          the root element to determine the inner HTML representation from.
   * @return the inner HTML representation of the elements below the specified
   *         element.
   */
  public static String getInnerHtml(final Element element)
  {
    // A null element yields an empty string rather than an exception.
    if (element == null)
    {
      return "";
    }

    final String html = element.html();
    return html;
  }

  // /CLOVER:ON

  /**
   * Determines if an element has only {@link TextNode} elements as child nodes.
   *
   * @param element
   *          the element to determine if it has only text as child nodes.
   * @return {@code true} if the specified element has only text nodes,
   *         {@code false} otherwise.
   */
  public static boolean hasOnlyText(final Element element)
  {
    // An element without any child nodes counts as text-only and returns true.
    for (final Node node : element.childNodes())
    {
      if (!("#text".equals(node.nodeName())))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Parses the provided HTML fragment to extract the text. If the text is blank
   * it returns an empty string.
   *
   * @param htmlFragment
   *          the HTML to strip of all markup tags and return only the text.
   * @return the plain text content of the HTML fragment or an empty string in
   *         case the HTML fragment could not be parsed.
   */
  public static String getText(@Nullable final String htmlFragment)
  {
    // Blank or null input returns "" without parsing.
    if (StringUtils.isNotBlank(htmlFragment))
    {
      final Element element = parseForHtmlBody(htmlFragment);
      // The parser may return null, which also yields "".
      if (null != element)
      {
        return element.text();
      }
    }

    return "";
  }

  /**
   * Returns the elements of the provided root element child's that have the
   * provided tag.
   *
   * @param root
   *          the root element to fetch the child elements from.
   * @param tagName
   *          the name of the tag to select.
   * @return the list of child elements.
   */
  public static Elements getChildElementsByTag(final Element root,
      final String tagName)
  {
    // Only children whose tag name equals tagName exactly remain; descendants further down are
    // never considered.
    final Elements children = root.children();

    for (final Iterator<Element> i = children.iterator(); i.hasNext();)
    {
      final Element child = i.next();
      if (!tagName.equals(child.tagName()))
      {
        i.remove();
      }
    }

    return children;
  }

  /**
   * Returns the elements of the provided root element child's that have the
   * provided tag.
   *
   * @param root
   *          the root element to fetch the child elements from.
   * @param tagName
   *          the name of the tag to select.
   * @param additionalRootsSelector
   *          a CSS expression for further elements to be treated as additional
   *          roots to select children of. This might be a table row (tr) when
   *          trying to fetch the head cells (th) and tds might be
   *          wrapped with further divs or similar. If {@code null} all children
   *          of the root element are analyzed (like the version without third
   *          parameter).
   * @return the list of child elements.
   */
  public static Elements getChildElementsByTag(final Element root,
      final String tagName, final String additionalRootsSelector)
  {
    final Elements children = root.children();

    final Elements collection = new Elements();
    // Result order follows the children of root; matches found through an additional root are
    // inserted where their wrapping child stands.
    for (final Iterator<Element> i = children.iterator(); i.hasNext();)
    {
      final Element child = i.next();
      if (!tagName.equals(child.tagName()))
      {
        // Without a selector, children with another tag are simply dropped.
        if (additionalRootsSelector != null)
        {
          final Elements additionalRoots =
              child.select(additionalRootsSelector);
          for (final Element additionalRoot : additionalRoots)
          {
            // Only the direct children of each additional root are taken; the selector is not
            // applied again below them.
            final Elements additionalChildren =
                getChildElementsByTag(additionalRoot, tagName);
            collection.addAll(additionalChildren);
          }
        }
      }
      else
      {
        collection.add(child);
      }
    }

    return collection;
  }

  /**
   * Returns the elements of the provided root element child's that have the
   * provided tag and attribute.
   *
   * @param root
   *          the root element to fetch the child elements from.
   * @param tagName
   *          the hint of the tag to select.
   * @param attributeName
   *          the name of the attribute the elements must have set.
   * @return the list of child elements.
   */
  public static Elements getChildElementsByTagAndAttribute(final Element root,
      final String tagName, final String attributeName)
  {
    return getChildElementsByTagAndAttribute(root, tagName, attributeName, null);
  }

  /**
   * Returns the elements of the provided root element child's that have the
   * provided tag and attribute.
   *
   * @param root
   *          the root element to fetch the child elements from.
   * @param tagName
   *          the hint of the tag to select.
   * @param attributeName
   *          the name of the attribute the elements must have set.
   * @param attributeValue
   *          the expected value of the attribute.
   * @return the list of child elements.
   */
  public static Elements getChildElementsByTagAndAttribute(final Element root,
      final String tagName, final String attributeName,
      final String attributeValue)
  {
    final Elements children = root.children();

    // Null attributeValue checks only that the attribute is present, so an empty value still
    // matches.
    for (final Iterator<Element> i = children.iterator(); i.hasNext();)
    {
      final Element child = i.next();
      if (!tagName.equals(child.tagName())
          || !child.hasAttr(attributeName))
      {
        i.remove();
      }
      else if (attributeValue != null
          && !attributeValue.equals(child.attr(attributeName)))
      {
        i.remove();
      }
    }

    return children;
  }

  /**
   * Deep clone an element and its children.
   *
   * @param element
   *          the element to clone.
   * @return the deep clone including cloned children.
   */
  @Nullable
  public static Element deepClone(@Nullable final Element element)
  {
    if (element == null)
    {
      return null;
    }

    // The clone gets a fresh owner document with XML parsing configured, so it is detached from
    // the original's document and parent.
    final Document document = new Document("urn:projectdoc");
    JSoupConfigurator.configureXmlParsing(document);
    // The attributes are cloned so that changing the copy leaves the original element untouched.
    final Element clone = new Element(element.tag(), element.baseUri(),
        element.attributes().clone());
    document.appendChild(clone);
    for (final Node child : element.childNodes())
    {
      // child is typed Node, so this calls the private overload below, not the public Element
      // method.
      clone.appendChild(deepClone(child));
    }

    return clone;
  }

  private static Node deepClone(final Node node)
  {
    final Node copy = node.clone();
    return copy;
  }

  /**
   * Deep clone an element and its children.
   *
   * @param element
   *          the element to clone.
   * @return the deep clone including cloned children
   * @deprecated Use {@link #deepClone(Element)} instead.
   */
  @Nullable
  @Deprecated
  public static Element deepCloneByParsing(@Nullable final Element element)
  {
    if (element == null)
    {
      return null;
    }

    // This round-trips through serialization and parsing instead of cloning nodes, so the result
    // depends on how the markup reparses.
    final String html = element.outerHtml();
    final CdataWorkaround cdataEscaped = new CdataWorkaround(html, true);
    final Document document = cdataEscaped.parse();
    JSoupConfigurator.configureXmlParsing(document);
    // The cloned element is the first child of the body, or of the document if there is no body.
    return getRootElement(document).children().first();
  }

  /**
   * Parses the specified html string and returns the JSoup {@link Document}.
   * <p>
   * The document is especially configured for HTML parsing.
   * </p>
   *
   * @param input
   *          the html string to parse.
   * @return the JSoup document.
   */
  @Nullable
  public static Document parseForHtmlDocument(@Nullable final String input)
  {
    return ConfluenceDocumentParserHelper.parse(input);
  }

  /**
   * Parses the specified html string and returns the JSoup {@link Document}.
   * <p>
   * The document is especially configured for XML parsing.
   * </p>
   *
   * @param input
   *          the html string to parse.
   * @return the JSoup document.
   */
  @Nullable
  public static Document parseForXmlDocument(@Nullable final String input)
  {
    return ConfluenceDocumentParserHelper.parse(input, false);
  }

  /**
   * Parses the specified html string and returns the body element of the JSoup
   * {@link Document}.
   *
   * @param input
   *          the html string to parse.
   * @return the body element of the JSoup document.
   */
  @Nullable
  public static Element parseForHtmlBody(@Nullable final String input)
  {
    return ConfluenceDocumentParserHelper.parseForHtmlBody(input);
  }

  /**
   * Parses the specified html string and returns the body element of the JSoup
   * {@link Document}.
   *
   * @param input
   *          the html string to parse.
   * @return the body element of the JSoup document.
   */
  @Nullable
  public static Element parseForXmlBody(@Nullable final String input)
  {
    return ConfluenceDocumentParserHelper.parseForXmlBody(input);
  }

  /**
   * Returns the root element of the document. If a body element is present,
   * the body is returned. Otherwise the {@link Document} is returned. By this a
   * top level element is returned in both cases.
   *
   * @param document
   *          the document to retrieve the root element from.
   * @return the root element.
   */
  public static Element getRootElement(final Document document)
  {
    // Callers always get a top-level element to work on.
    final Element body = document.body();
    if (body != null)
    {
      return body;
    }

    return document;
  }

  /**
   * Searches h1 to h6 in that order and returns the first hit of the lowest level, not the first
   * heading in document order. Example: if an h3 precedes an h2, the h2 is returned. Returns null
   * if there is no heading.
   */
  @Nullable
  public static Element fetchSectionTitleElement(final Element element)
  {
    for (int i = 1; i < 7; i++)
    {
      final Element hx = element.getElementsByTag("h" + i).first();
      if (hx != null)
      {
        return hx;
      }
    }
    return null;
  }

  public static Element createElement(final String tagName)
  {
    // The element is created with an empty base URI.
    return new Element(Tag.valueOf(tagName), "");
  }

  /**
   * Splits the provided HTML fragment by commas and wraps the resulting parts
   * in list item elements.
   *
   * @param html
   *          the HTML fragment to split.
   * @return the list of list item elements representing the split HTML
   *         fragment.
   */
  public static List<Element> splitByComma(@Nullable final String html)
  {
    // Blank input returns an empty list without parsing.
    if (StringUtils.isBlank(html))
    {
      return new ArrayList<>(0);
    }

    final Element body = parseForHtmlBody(html);
    return splitByCommaTo(body, Tag.valueOf("li"));
  }

  /**
   * Splits the text of the provided element by commas and wraps the resulting
   * parts in list item elements.
   *
   * @param element
   *          the element to fetch text from.
   * @return the list of list item elements representing the split element text.
   */
  public static List<Element> splitByComma(
      @Nullable final Element element)
  {
    if (element == null)
    {
      return new ArrayList<>(0);
    }

    return splitByCommaTo(element, Tag.valueOf("li"));
  }

  /**
   * Splits the text within text nodes of the provided element by commas and
   * wraps the resulting parts in element of the provided tag.
   *
   * @param element
   *          the element to fetch text from.
   * @param tag
   *          the tag to use for wrapping parts.
   * @return the list of list item elements representing the split element text.
   */
  public static List<Element> splitByCommaTo(
      @Nullable final Element element, final Tag tag)
  {
    if (element == null)
    {
      return new ArrayList<>(0);
    }

    // All text and nodes below are read from this result, not from element directly.
    final Element root = new HtmlDisblocker().removeToplevelBlocks(element);

    final List<Element> elements = new ArrayList<>();

    // container collects nodes until a comma closes it; each closed container becomes one entry of
    // the result.
    Element container = new Element(tag, "");
    for (final Node node : root.childNodes())
    {
      if (node instanceof TextNode)
      {
        final String text = ((TextNode) node).text();
        final int position = text.indexOf(',');
        if (position != -1)
        {
          // Text before the first comma ends the current item, which may already hold earlier
          // markup. Example: for "a <b>x</b>, c" the first item holds "a " and the b element.
          final String textBefore = text.substring(0, position);
          if (StringUtils.isNotBlank(textBefore))
          {
            container.appendChild(new TextNode(textBefore, ""));
          }
          elements.add(container);
          // textAfter keeps the leading comma and is split again by Utils.splitByComma.
          final String textAfter = text.substring(position);
          container = new Element(tag, "");
          if (StringUtils.isNotBlank(textAfter))
          {
            final String[] parts = Utils.splitByComma(textAfter);
            for (final String item : parts)
            {
              if (StringUtils.isNotBlank(item))
              {
                // Each further non-blank part closes the previous item first, so every part gets
                // its own element.
                if (!container.childNodes().isEmpty())
                {
                  elements.add(container);
                  container = new Element(tag, "");
                }
                container.appendChild(new TextNode(item, ""));
              }
            }
            final String strippedTextAfter = StringUtils.stripEnd(textAfter, null);
            // A trailing comma means the last part is complete and is closed here instead of
            // absorbing following markup.
            if (strippedTextAfter.endsWith(",") && !container.childNodes().isEmpty())
            {
              elements.add(container);
              container = new Element(tag, "");
            }
            else if (!strippedTextAfter.endsWith(",") && node.nextSibling() != null
                && strippedTextAfter.length() < textAfter.length())
            {
              // The last item stays open for the markup that follows, so its space is kept.
              container.appendChild(new TextNode(" ", ""));
            }
          }
        }
        else
        {
          // Clones are appended because appending a node moves it away from its parent, which
          // would alter root while its children are iterated.
          container.appendChild(node.clone());
        }
      }
      else
      {
        container.appendChild(node.clone());
      }
    }

    // A last item without a closing comma is still returned; an empty trailing container is
    // dropped.
    if (!container.childNodes().isEmpty())
    {
      elements.add(container);
    }

    return elements;
  }
}
