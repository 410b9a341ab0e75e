package de.cytetix.projectdoc.atlassian.confluence.tools.jsoup;

import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceDocumentParserHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flattens HTML content by removing top-level block elements.
 */
public class HtmlDisblocker
{
  // ********************************* Fields *********************************

  /**
   * The logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(HtmlDisblocker.class);

  /**
   * The block elements that are considered to be removed when going flat.
   */
  public static final Set<String> BLOCK_ELEMENT_NAMES;
  static
  {
    final Set<String> set = new HashSet<String>();
    set.add("address");
    set.add("article");
    set.add("aside");
    set.add("audio");
    set.add("blockquote");
    set.add("canvas");
    set.add("dl");
    set.add("div");
    set.add("fieldset");
    set.add("figcaption");
    set.add("figure");
    set.add("footer");
    set.add("form");
    set.add("h1");
    set.add("h2");
    set.add("h3");
    set.add("h4");
    set.add("h5");
    set.add("h6");
    set.add("header");
    set.add("hgroup");
    set.add("hr");
    set.add("noscript");
    set.add("ol");
    set.add("output");
    set.add("p");
    set.add("pre");
    set.add("section");
    set.add("table");
    set.add("tfoot");
    set.add("ul");
    set.add("video");

    BLOCK_ELEMENT_NAMES = Collections.unmodifiableSet(set);
  }

  /**
   * Elements that are removed if they have no additional content.
   */
  private static final Set<String> TRASH_NAMES = new HashSet<String>();
  static
  {
    TRASH_NAMES.add("div");
    TRASH_NAMES.add("p");
  }

  // ****************************** Methods ***********************************

  /**
   * Parses the content as HTML and replaces each p element that wraps a single
   * block element with that block element. Empty p elements are removed.
   *
   * @param input the HTML content to flatten.
   * @return the flattened version of the input, or the input itself if it is
   *         blank, contains no markup or cannot be parsed.
   */
  public String disblock(String input)
  {
    // Blank input or text with no '<' has no markup to flatten, so it is returned unchanged
    // without parsing.
    if (StringUtils.isBlank(input) || input.indexOf('<') == -1)
    {
      return input;
    }

    try
    {
      final Element baseElement =
          ConfluenceDocumentParserHelper.parseForHtmlBody(input);
      replacePWithChildBlockElement(baseElement);
      return baseElement.html();
    }
    catch (Exception e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot parse content to deblock: " + e.getMessage());
      }
      return input;
    }
  }

  /**
   * Replaces each p element that wraps a single block element with that block
   * element and removes empty p elements. If the base element then has exactly
   * one child element, that child is returned.
   *
   * @param baseElement the element to flatten.
   * @return the single child element of the base element, or the base element
   *         itself.
   */
  public Element disblock(Element baseElement)
  {
    try
    {
      replacePWithChildBlockElement(baseElement);

      final Elements children = baseElement.children();
      // Only a base element with exactly one child element is unwrapped; zero or several children
      // keep the base element as the container.
      if (children.size() != 1)
      {
        return baseElement;
      }

      final Element child = children.get(0);
      return child;
    }
    catch (Exception e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot parse content to deblock: " + e.getMessage());
      }
      return baseElement;
    }
  }

  /**
   * Depth-first pass: children are processed before their parent, so a p is checked only after its
   * own descendants have been flattened.
   */
  private void replacePWithChildBlockElement(Element element)
  {
    final Elements children = element.children();
    // The child count is read once and the same Elements list is updated by index, so swapping in
    // a grandchild does not shift the loop.
    final int childCount = children.size();
    if (childCount != 0)
    {
      for (int i = 0; i < childCount; i++)
      {
        final Element child = children.get(i);
        replacePWithChildBlockElement(child);

        if ("p".equals(child.tagName()))
        {
          final Elements grandChildren = child.children();
          // A p qualifies only when it holds exactly one child element that is a block element;
          // for example <p><ul>..</ul></p> becomes the ul in that slot.
          if (grandChildren.size() == 1)
          {
            final Element grandChild = grandChildren.get(0);
            final String name = grandChild.tagName();
            if (isBlockElement(name))
            {
              grandChild.remove();
              // This replaces the p in the list obtained from children(); whether that also
              // changes the DOM depends on jsoup's Elements implementation.
              children.set(i, grandChild);
            }
          }
        }
      }
    }
    else
    {
      // A leaf p with no text is dropped; a p with child elements is never removed here.
      if ("p".equals(element.tagName()) && !element.hasText())
      {
        element.remove();
      }
    }
  }

  /**
   * Parses the content of the document as HTML content and removes all
   * top-level elements.
   * 
   * @param input the content to parse.
   * @return the modified content.
   * @see #removeToplevelBlocks(Element)
   */
  public String removeToplevelBlocks(String input)
  {
    if (StringUtils.isBlank(input) || input.indexOf('<') == -1)
    {
      return input;
    }

    try
    {
      final Element baseElement =
          ConfluenceDocumentParserHelper.parseForHtmlBody(input);

      final Element child = removeToplevelBlocks(baseElement);

      return child.html();
    }
    catch (Exception e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot parse content to deblock: " + e.getMessage());
      }
      return input;
    }
  }

  /**
   * Removes all top-level elements that have no additional information compared
   * to their inner element. The check for inner elements does not reach down
   * the element hierarchy. The check is only performed if one single inner
   * element is child of the base element.
   * 
   * @param baseElement the base element for further dive-down.
   * @return the base element or its inner element.
   */
  public Element removeToplevelBlocks(Element baseElement)
  {
    // Only a body holding exactly one element after cleanup gives a first child; otherwise the
    // base element is returned as is.
    final Element firstChild = calcFirstChildInBodyElement(baseElement);
    if (firstChild != null)
    {
      final Elements children = cleanEmptyTrash(firstChild);

      final int childrenCount = children.size();
      // Unwrapping repeats while the single child is a plain div or p, so <div><p>x</p></div>
      // resolves down to the p.
      if (childrenCount == 1)
      {
        final Element child = children.first();
        if (isTrashElement(child))
        {
          return removeToplevelBlocks(child);
        }
      }
      else if (childrenCount == 0 && isTrashElement(firstChild))
      {
        // A wrapper left with no child elements after cleanup is returned itself, since its text
        // may still carry content.
        return firstChild;
      }
    }
    return baseElement;
  }

  /**
   * Removes a possible trash top-level element and returns the first nested
   * element for further parsing.
   * 
   * @param baseElement the base element for further dive-down.
   * @return the base element or its inner element.
   */
  public Element removeAllToplevelBlocks(Element baseElement)
  {
    final Element firstChild = calcFirstChildInBodyElement(baseElement);
    if (firstChild != null)
    {
      // A first child that is not a trash wrapper is returned directly, unlike
      // removeToplevelBlocks, which would return the body.
      if (!isTrashElement(firstChild))
      {
        return firstChild;
      }

      final Elements children = cleanEmptyTrash(firstChild);

      final int childrenCount = children.size();
      if (childrenCount == 1)
      {
        final Element child = children.first();
        if (isTrashElement(child))
        {
          return removeToplevelBlocks(child);
        }
        // A single non-trash child is returned, which lets one wrapper level be removed even when
        // the child is something like a table.
        return child;
      }
      else if (childrenCount == 0)
      {
        return firstChild;
      }
    }

    return baseElement;
  }

  /**
   * Removes div and p children that have no child nodes and no attributes, then reads the children
   * again so the result shows the removals.
   */
  private Elements cleanEmptyTrash(Element baseElement)
  {
    final Elements children = baseElement.children();
    for (final Element child : children)
    {
      if (isTrashElement(child) && hasNoInfo(child))
      {
        child.remove();
      }
    }
    return baseElement.children();
  }

  private boolean hasNoInfo(Element element)
  {
    // Text nodes count as child nodes, so a p holding only text is kept.
    return element.childNodeSize() == 0 && element.attributes().size() < 1;
  }

  private Element calcFirstChildInBodyElement(Element element)
  {
    if ("body".equals(element.tagName()))
    {
      final Elements children = cleanEmptyTrash(element);
      // Several top-level elements mean there is no single wrapper to unwrap, which is signalled
      // by null.
      if (children.size() > 1)
      {
        return null;
      }

      return children.first();
    }
    return null;
  }

  /**
   * Checks if the element is one that should not be kept in most scenarios:
   * <ul>
   * <li><strong>div</strong></li>
   * <li><strong>p</strong></li>
   * </ul>
   *
   * @param element the element to test.
   */
  private boolean isTrashElement(Element element)
  {
    final String name = element.tagName();
    // A div or p counts as trash only with no attributes or with the auto-cursor-target attribute
    // alone; any other attribute marks it as meaningful.
    return TRASH_NAMES.contains(name)
        && (element.attributes().size() == 0
            || hasOnlyOneAttribute(element, "auto-cursor-target"));
  }

  private static boolean hasOnlyOneAttribute(Element element, String key)
  {
    return element.attributes().size() == 1 && element.hasAttr(key);
  }

  /**
   * Flattens the HTML constructs nested inside a table cell that are commonly
   * generated by Confluence.
   * 
   * @param element the element to render.
   * @param removeToplevelBlocks determines if top-level blocks should be removed.
   * @return the flattened content of the element.
   * @throws IOException in case of parsing errors.
   */
  public String getPropertyTableCellInnerHtml(Element element,
      boolean removeToplevelBlocks) throws IOException
  {
    // A null cell renders as an empty string, not an exception.
    if (element == null)
    {
      return "";
    }

    if ("td".equals(element.tagName()))
    {
      final Elements children = element.children();
      if (children.size() == 1)
      {
        final Element child = children.get(0);
        // Matches the Confluence cell shape td > div.content-wrapper; other shapes fall through to
        // the general path below.
        if ("div".equals(child.tagName())
            && hasClassAttributeWithValue(child, "class", "content-wrapper"))
        {
          final Elements grandChildren = child.children();
          final int size = grandChildren.size();
          if (size == 1)
          {
            final Element grandChild = grandChildren.get(0);

            final Element baseElement;
            final String result;
            // A lone p is flattened from the p itself; any other single child is flattened from
            // the wrapper div.
            if ("p".equals(grandChild.tagName()))
            {
              baseElement = removeToplevelBlocks
                  ? removeToplevelBlocks(grandChild) : grandChild;
              result = baseElement.html();
            }
            else
            {
              baseElement = removeToplevelBlocks
                  ? removeToplevelBlocks(child) : child;
              result = baseElement.html();
            }
            return result;
          }

          // With zero or several children the content-wrapper's inner HTML is returned without
          // removing blocks.
          return child.html();
        }
      }
    }

    final Element baseElement =
        removeToplevelBlocks ? removeToplevelBlocks(element) : element;
    return baseElement.html();
  }

  private static boolean hasClassAttributeWithValue(Element element,
      String attributeName, String attributeValue)
  {
    final String values = element.attr(attributeName);
    if (values != null)
    {
      // The class value is split on spaces, so "a content-wrapper b" matches a single class token.
      final String[] split = Utils.splitByChar(values, ' ');
      for (final String value : split)
      {
        if (attributeValue.equals(value))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Determines if a tag is a block element.
   * 
   * @param tagName the tag to test.
   * @return {@code true} if and only if the tag is a block element, {@code false} otherwise.
   */
  public static boolean isBlockElement(String tagName)
  {
    return BLOCK_ELEMENT_NAMES.contains(tagName);
  }

  /**
   * Determines if a tag is a block element.
   * 
   * @param node the node to test.
   * @return {@code true} if and only if the tag is a block element, {@code false} otherwise.
   */
  public static boolean isBlockElement(Node node)
  {
    if (node instanceof Element)
    {
      final String tagName = ((Element) node).tagName();
      return isBlockElement(tagName);
    }
    return false;
  }

  /**
   * Checks if there are block elements in the {@code html}.
   * 
   * @param html the HTML content to test.
   * @return {@code true} if and only if the content has at least one block element, {@code false} otherwise.
   */
  public static boolean hasBlockElement(@Nullable String html)
  {
    if (StringUtils.isNotBlank(html) && html.indexOf('<') != -1)
    {
      try
      {
        final Element baseElement =
            ConfluenceDocumentParserHelper.parseForHtmlBody(html);
        if (baseElement != null)
        {
          // Each top-level child and all its descendants are searched; getAllElements includes the
          // child itself, so it is tested twice.
          for (final Element child : baseElement.children())
          {
            if (isBlockElement(child))
            {
              return true;
            }

            for (final Element e : child.getAllElements())
            {
              if (isBlockElement(e))
              {
                return true;
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Cannot determine if element has blocks: " + e.getMessage());
        }
      }
    }
    return false;
  }

  public String getInnerHtmlText(final Element element)
  {
    if (element == null)
    {
      return "";
    }

    final String text = element.text();
    // Only the text is kept, so markup is dropped and the text is HTML-encoded again before it is
    // returned.
    return EncodingUtils.htmlEncode(text);
  }
}
