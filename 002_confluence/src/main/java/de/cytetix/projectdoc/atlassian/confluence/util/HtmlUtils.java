/*
 * Static helpers that parse HTML fragments with jsoup to flatten them to text, replace anchors
 * with their text, split list items into strings and read integer attributes. Other helpers
 * collapse whitespace or test tag names against two fixed name sets. The methods share no mutable
 * state: the sets are filled once in the static initializer and are read-only afterwards. The
 * string overload of splitList parses and then hands off to the Document and Element overloads.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupConfigurator;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyValueHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small helper to normalize and transform HTML texts.
 */
public class HtmlUtils
{
  private static final Logger LOG = LoggerFactory
      .getLogger(HtmlUtils.class);

  /**
   * Tag names checked by isInlineElement; lookups are exact and case-sensitive, so "B" does not
   * match "b".
   */
  private static final Set<String> INLINE_ELEMENT_NAMES;
  /**
   * Tag names checked by isBlockElement; no name appears in both sets, so a tag is at most one of
   * the two kinds.
   */
  private static final Set<String> BLOCK_ELEMENT_NAMES;

  static
  {
    final Set<String> inlineSet = new HashSet<>();
    inlineSet.add("b");
    inlineSet.add("caption");
    inlineSet.add("cite");
    inlineSet.add("code");
    inlineSet.add("em");
    inlineSet.add("i");
    inlineSet.add("q");
    inlineSet.add("small");
    inlineSet.add("span");
    inlineSet.add("strike");
    inlineSet.add("strong");
    inlineSet.add("sub");
    inlineSet.add("sup");
    inlineSet.add("u");
    // Wrapping the set makes it read-only after class initialization; the local set is not kept
    // anywhere else.
    INLINE_ELEMENT_NAMES = Collections.unmodifiableSet(inlineSet);

    final Set<String> blockSet = new HashSet<>();
    blockSet.add("address");
    blockSet.add("article");
    blockSet.add("aside");
    blockSet.add("audio");
    blockSet.add("blockquote");
    blockSet.add("canvas");
    blockSet.add("dl");
    blockSet.add("div");
    blockSet.add("fieldset");
    blockSet.add("figcaption");
    blockSet.add("figure");
    blockSet.add("footer");
    blockSet.add("form");
    blockSet.add("h1");
    blockSet.add("h2");
    blockSet.add("h3");
    blockSet.add("h4");
    blockSet.add("h5");
    blockSet.add("h6");
    blockSet.add("header");
    blockSet.add("hgroup");
    blockSet.add("hr");
    blockSet.add("li");
    blockSet.add("td");
    blockSet.add("th");
    blockSet.add("noscript");
    blockSet.add("ol");
    blockSet.add("output");
    blockSet.add("p");
    blockSet.add("pre");
    blockSet.add("section");
    blockSet.add("table");
    blockSet.add("tfoot");
    blockSet.add("ul");
    blockSet.add("video");
    BLOCK_ELEMENT_NAMES = Collections.unmodifiableSet(blockSet);
  }

  private HtmlUtils()
  {
    // prevent instantiation.
  }

  /**
   * Normalizes HTML text. See
   * {@link PropertyValueHelper#normalizeShortDescription(String)}.
   *
   * @param content the HTML text to normalize.
   * @return the normalized HTML text.
   */
  public static String normalize(final String content)
  {
    final PropertyValueHelper helper = new PropertyValueHelper();
    return helper.normalizeShortDescription(content);
  }

  /**
   * Transforms the given HTML into plain text.
   * 
   * @param content the content to transform.
   * @return the resulting plain text.
   */
  public static String toPlainText(final String content)
  {
    // jsoup puts the fragment inside an html/body wrapper, and text() joins the text of all nodes
    // with normalized whitespace, so "<p>a</p><p>b</p>" yields "a b".
    final Document document = Jsoup.parse(content);
    JSoupConfigurator.configureHtmlParsing(document);
    final String text = document.text();
    return text;
  }

  public static String strip(final String string)
  {
    // Trims, then turns every whitespace run into one space, so "  a \n\t b " becomes "a b"; a
    // null argument throws a NullPointerException on trim.
    return string.trim().replaceAll("\\s+", " ");
  }

  public static String removeLinks(final String content)
  {
    // This cheap substring test skips parsing when no "<a " occurs; a bare "<a>" or an upper-case
    // "<A " does not match, and the input is returned unchanged.
    if (content.contains("<a "))
    {
      try
      {
        if (ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.isDebugEnabled())
        {
          ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG
              .debug("Removing links with JSoup: {}", content);
        }

        final Document document = Jsoup.parse(content);
        JSoupConfigurator.configureXmlParsing(document);

        // The anchors are collected before the loop, so replacing them inside the loop does not
        // disturb the iteration.
        final Elements children = document.body().getElementsByTag("a");
        for (final Element anchor : children)
        {
          final String text = anchor.text();
          // Only the anchor's text survives: markup nested in the link is dropped, so <a
          // href="x"><b>Go</b></a> becomes "Go".
          anchor.replaceWith(new TextNode(text, anchor.baseUri()));
        }

        // The children of the root element are serialized one by one, so the wrapper added by
        // parsing does not appear in the result; the buffer starts at the input length.
        final Element htmlBody = JSoupUtils.getRootElement(document);
        final StringBuilder buffer = new StringBuilder(content.length());
        for (final Node child : htmlBody.childNodes())
        {
          buffer.append(child.toString());
        }
        return buffer.toString();
      }
      catch (final RuntimeException e)
      {
        // Any runtime failure while parsing or rewriting is logged, and the caller gets the
        // original content back, never an exception.
        LOG.warn("Cannot remove anchor elements from: " + content, e);
        return content;
      }
    }

    return content;
  }

  public static List<String> splitList(final String content)
  {
    // Without "<li" nothing is parsed, and an immutable empty list is returned.
    if (content.contains("<li"))
    {
      if (ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.isDebugEnabled())
      {
        ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.debug("Splitting links with JSoup: {}",
            content);
      }

      final Document document = Jsoup.parse(content);
      JSoupConfigurator.configureXmlParsing(document);

      final List<String> splitted = splitList(document);
      return splitted;
    }

    return Collections.emptyList();
  }

  public static List<String> splitList(final Document document)
  {
    return splitList(document.body());
  }

  public static List<String> splitList(final Element rootElement)
  {
    // getElementsByTag finds list items at every depth, so an item in a nested list yields its own
    // entry and also appears inside its parent's entry.
    final Elements children = rootElement.getElementsByTag("li");
    final List<String> elements = new ArrayList<>(children.size());

    for (final Node child : children)
    {
      final StringBuilder value = new StringBuilder(128);
      final List<Node> list = child.childNodes();
      for (final Node item : list)
      {
        // Each child is trimmed and appended with no separator, so <li>a <b>b</b></li> gives
        // "a<b>b</b>" and the space between them is lost.
        value.append(item.toString().trim());
      }

      elements.add(value.toString());
    }

    return elements;
  }

  public static boolean isHtmlQuickHeuristic(final String input)
  {
    // True as soon as a '<' or '&' occurs, so "a & b" counts as HTML; StringUtils.containsAny
    // returns false for null input.
    return StringUtils.containsAny(input, "<&");
  }

  public static Integer parseAttributeValueAsInt(
      @Nullable final Element element, final String attributeName)
  {
    if (element != null)
    {
      // jsoup returns an empty string for a missing attribute, so the blank check covers both
      // absent and empty values.
      final String attributeValue = element.attr(attributeName);
      if (StringUtils.isNotBlank(attributeValue))
      {
        try
        {
          // Integer.valueOf does not trim, so " 5" and "5.0" throw NumberFormatException, as does
          // any value outside the int range.
          final Integer value = Integer.valueOf(attributeValue);
          return value;
        }
        catch (final NumberFormatException e)
        {
          // ignore, return null
        }
      }
    }
    // Null stands for a null element, a missing or blank attribute, or a value that does not
    // parse.
    return null;
  }

  public static boolean isHtmlElement(final String tagName)
  {
    return isBlockElement(tagName) || isInlineElement(tagName);
  }

  public static boolean isInlineElement(final String tagName)
  {
    return INLINE_ELEMENT_NAMES.contains(tagName);
  }

  public static boolean isBlockElement(final String tagName)
  {
    return BLOCK_ELEMENT_NAMES.contains(tagName);
  }
}
