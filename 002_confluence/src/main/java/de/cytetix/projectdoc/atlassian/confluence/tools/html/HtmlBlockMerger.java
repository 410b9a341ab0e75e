/*
 * Collapses parsed HTML into one block element, and the first kind found among ul, ol and p
 * decides the result. Lists become one new list of the same tag, with each item's content wrapped
 * in a span. Paragraphs become one p holding span copies separated by blanks. In both cases each
 * span gets the attributes of the source block's parent. Content with none of these tags is
 * returned unchanged, and sources are cloned so the parsed input stays as it was.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.html;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import java.util.Iterator;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Utility class to merge child content adjacent to a paragraph block tag like
 * {@code <p>}, {@code <li>} et cetera.
 * 
 *
 */
@SuppressWarnings("PMD.LawOfDemeter")
public class HtmlBlockMerger
{
  private HtmlBlockMerger()
  {
    // no instances allowed
  }

  /**
   * When nothing matches, the returned HTML is that of the parsed element itself.
   */
  public static String merge(final String content)
  {
    final Element body = JSoupUtils.parseForHtmlBody(content);
    return merge(body).outerHtml();
  }

  /**
   * Creates an element merging all relevant block elements.
   * 
   * @param content the content to be parsed.
   * @return the merged HTML elements.
   */
  public static Element mergeFromString(final String content)
  {
    final Element body = JSoupUtils.parseForHtmlBody(content);
    return merge(body);
  }

  /**
   * Only one kind is handled: if any ul exists, ol and p elements are ignored, e.g.
   * "<p>a</p><ul><li>b</li></ul>" yields only a ul holding "b".
   */
  public static Element merge(final Element content)
  {
    final Iterator<Element> bulletList = content.getElementsByTag("ul")
        .iterator();
    if (bulletList.hasNext())
    {
      return mergeList("ul", bulletList);
    }
    
    final Iterator<Element> orderedList = content.getElementsByTag("ol")
        .iterator();
    if (orderedList.hasNext())
    {
      return mergeList("ol", orderedList);
    }

    final Iterator<Element> paragraphs = content.getElementsByTag("p")
        .iterator();
    if (paragraphs.hasNext())
    {
      return mergeParagraphs(paragraphs);
    }

    return content;
  }

  private static Element mergeList(final String newEnclosingTagName,
      final Iterator<Element> blockElements)
  {
    final Element mergedBody = JSoupUtils.createElement(newEnclosingTagName);
    while (blockElements.hasNext())
    {
      final Element blockElement = blockElements.next();

      final Element parent = blockElement.parent();
      // Lists nested in an li are not merged on their own; they are still copied as part of the
      // outer item's children.
      if (parent != null && "li".equals(parent.tagName()))
      {
        continue;
      }

      processListItems(mergedBody, blockElement);
    }
    return mergedBody;
  }

  private static void processListItems(final Element mergedBody,
      final Element blockElement)
  {
    // Each child of the list becomes one new li, whether or not it is an li.
    final Iterator<Element> liItems = blockElement.children().iterator();
    final Element parent = blockElement.parent();
    while (liItems.hasNext())
    {
      final Element newLiElement = JSoupUtils.createElement("li");
      final Element newChildElement = JSoupUtils.createElement("span");
      if (parent != null)
      {
        // Attributes come from the list's parent, not the list itself.
        for (final Attribute attribute : parent.attributes())
        {
          newChildElement.attr(attribute.getKey(), attribute.getValue());
        }
      }
      newLiElement.appendChild(newChildElement);

      final Element liItem = liItems.next();
      // For li children the li wrapper is dropped and its nodes are cloned; any other element is
      // cloned whole into the span.
      if ("li".equals(liItem.tagName()))
      {
        for (final Node node : liItem.childNodes())
        {
          newChildElement.appendChild(node.clone());
        }
      }
      else
      {
        newChildElement.appendChild(liItem.clone());
      }

      mergedBody.appendChild(newLiElement);
    }
  }

  private static Element mergeParagraphs(final Iterator<Element> blockElements)
  {
    final Element mergedBody = JSoupUtils.createElement("p");
    while (blockElements.hasNext())
    {
      final Element blockElement = blockElements.next();
      processChildren(mergedBody, blockElement);

      // Blanks go only between paragraphs, e.g. "a" and "b" give "<p><span>a</span>
      // <span>b</span></p>".
      if (blockElements.hasNext())
      {
        appendBlank(mergedBody);
      }
    }
    return mergedBody;
  }

  private static void processChildren(final Element mergedBody,
      final Element blockElement)
  {
    // Renaming to span avoids a p inside the merged p; parent attributes then overwrite same-named
    // attributes of the copy.
    final Element copy = blockElement.clone();
    copy.tagName("span");

    final Element parent = blockElement.parent();
    if (parent != null)
    {
      for (final Attribute attribute : parent.attributes())
      {
        copy.attr(attribute.getKey(), attribute.getValue());
      }
    }

    mergedBody.appendChild(copy);
  }

  private static Element appendBlank(final Element mergedBody)
  {
    return mergedBody.appendChild(new TextNode(" ", ""));
  }
}
