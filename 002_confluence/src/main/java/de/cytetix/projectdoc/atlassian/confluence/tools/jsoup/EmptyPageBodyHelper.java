/*
 * Decides whether a Confluence page body, given as HTML or storage markup, should count as empty,
 * and strips content that only looks like content. Bodies are parsed with jsoup; empty expand
 * macros, link-less content-by-label macros, empty fieldsets, elements tagged
 * data-projectdoc-consider-empty, placeholders and optionally th cells and template buttons are
 * removed before the remainder is checked for links, media, text or inline task items.
 * removeEmptyElements and stripAndCheckOnEmpty set ignoreRemovedEmptyElements on the instance, so
 * later isEmpty calls on the same helper skip the macro and fieldset removals.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.jsoup;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EmptyPageBodyHelper
{

  // ********************************* Fields ***********************************

  private static final Logger LOG = LoggerFactory.getLogger(EmptyPageBodyHelper.class);

  /**
   * Matches a whole anchor whose opening tag contains create-from-template-button, lazily up to
   * its first closing tag, case-insensitively.
   */
  private final static Pattern TEMPLATE_MACRO_PATTERN = Pattern.compile(
      "(<a[^>]+create-from-template-button[^>]+>)([\\s\\S]*?)(</a>)", Pattern.CASE_INSENSITIVE);

  public static final String DATA_PROJECTDOC_CONSIDER_EMPTY = "data-projectdoc-consider-empty";

  private final boolean ignoreTemplateButtons;

  private final boolean ignoreEmptyElements;

  /**
   * Not final: starts from the factory argument and is switched to true by removeEmptyElements and
   * stripAndCheckOnEmpty, after which isEmpty no longer removes macros and fieldsets itself.
   */
  private boolean ignoreRemovedEmptyElements;

  private static final String CSSQUERY_EXPAND_MACROS = "div.expand-container";
  private static final String CSSQUERY_EXPAND_MACRO_BODY = "div.expand-content";
  private static final String CSSQUERY_CONTENTBYLABEL_MACROS = "div.content-by-label";

  // ********************************* Methods **********************************

  private EmptyPageBodyHelper(final boolean ignoreTemplateButtons,
      final boolean ignoreEmptyElements, final boolean ignoreRemovedEmptyElements)
  {
    this.ignoreTemplateButtons = ignoreTemplateButtons;
    this.ignoreEmptyElements = ignoreEmptyElements;
    this.ignoreRemovedEmptyElements = ignoreRemovedEmptyElements;
  }

  public static EmptyPageBodyHelper createWithoutIgnore()
  {
    return new EmptyPageBodyHelper(false, false, false);
  }

  /**
   * Creates the instance to check for emptiness. The flag to remove empty
   * elements still needs to be handled after calling e.g.
   * {@link #stripAndCheckOnEmpty(String)}.
   *
   * @param ignoreTemplateButtons flag indicating if template buttons in HTML
   *          code should be ignored.
   * @param ignoreEmptyElements flag indicating if empty HTML elements like an
   *          empty {@code th} element should be ignored.
   * @param ignoreRemovedEmptyElements flag indicating if empty elements have
   *          already been removed and therefore do not have to be removed
   *          again.
   * @return the helper for empty checks.
   */
  public static EmptyPageBodyHelper create(final boolean ignoreTemplateButtons,
      final boolean ignoreEmptyElements, final boolean ignoreRemovedEmptyElements)
  {
    return new EmptyPageBodyHelper(ignoreTemplateButtons, ignoreEmptyElements,
        ignoreRemovedEmptyElements);
  }

  public static EmptyPageBodyHelper createIgnore(final boolean ignoreTemplateButtons,
      final boolean ignoreEmptyElements)
  {
    return new EmptyPageBodyHelper(ignoreTemplateButtons, ignoreEmptyElements, false);
  }

  /**
   * Ignores template buttons and th cells; macros are still removed during checks until a strip
   * method runs.
   */
  public static EmptyPageBodyHelper createIgnoreAllElements()
  {
    return new EmptyPageBodyHelper(true, true, false);
  }

  /**
   * Returns the input unchanged when it is blank, when nothing was removed or when parsing fails;
   * otherwise the inner HTML of the body is returned, or the whole document when no body element
   * exists.
   */
  public String removeEmptyElements(final String body)
  {
    if (StringUtils.isBlank(body))
    {
      return body;
    }

    try
    {
      final Document document = parseXml(body);

      // do not stop (non short-circuit boolean operator).
      final boolean removed =
          removeEmptyExpandMacro(document) | removeEmptyContentByLabel(document);

      // Set regardless of the outcome, so every later isEmpty call on this instance, for any body,
      // skips macro and fieldset removal.
      ignoreRemovedEmptyElements = true;

      if (!removed)
      {
        return body;
      }

      final Element bodyElement = document.body();
      if (bodyElement != null)
      {
        return bodyElement.html();
      }

      return document.outerHtml();
    }
    catch (final Exception e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot parse body content: " + body, e);
      }

      return body;
    }
  }

  /**
   * Unlike removeEmptyElements this also drops empty fieldsets and returns an empty string when
   * the remaining content is judged empty with preserveRoots set.
   */
  public String stripAndCheckOnEmpty(final String body)
  {
    if (StringUtils.isBlank(body))
    {
      return body;
    }

    try
    {
      final Document document = parseXml(body);

      // do not stop (non short-circuit boolean operator).
      final boolean removed = removeEmptyExpandMacro(document)
          | removeEmptyContentByLabel(document) | removeEmptyFieldSets(document);

      ignoreRemovedEmptyElements = true;

      if (removed)
      {
        final Element bodyElement = document.body();
        if (bodyElement != null)
        {
          // The emptiness check mutates its argument, so it runs on a clone to keep the stripped
          // document intact for the returned HTML.
          if (!isEmpty(document.clone(), true))
          {
            return bodyElement.html();
          }
          return "";
        }

        if (!isEmpty(document.clone(), true))
        {
          return document.outerHtml();
        }
        return "";
      }

      // Nothing was stripped, so the original string is returned unless the parsed document is
      // empty; checking the document itself is harmless here because it is discarded.
      if (isEmpty(document, true))
      {
        return "";
      }
      return body;
    }
    catch (final Exception e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot parse body content: " + body, e);
      }

      return body;
    }
  }

  /**
   * Cheap character checks run first; template buttons are stripped and rechecked only when
   * configured, and the parsed check runs last. Unparseable input is treated as not empty.
   */
  public boolean isEmpty(final String body)
  {
    String normBody = body;
    boolean isEmpty = simpleIsEmptyChecks(normBody);
    if (isEmpty)
    {
      return true;
    }

    if (ignoreTemplateButtons)
    {
      normBody = removeTemplateButtons(normBody);
      isEmpty = simpleIsEmptyChecks(normBody);
      if (isEmpty)
      {
        return true;
      }
    }

    return isEmptyXml(normBody);
  }

  private boolean isEmptyXml(final String body)
  {
    try
    {
      final Document document = parseXml(body);
      return isEmpty(document, false);
    }
    catch (final Exception e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot parse body content: " + body, e);
      }

      return false;
    }
  }

  /**
   * Strips placeholders, then the macro and fieldset cleanups unless already done, then tagged
   * elements and, when configured, th cells; the element counts as non-empty if an ac:link,
   * iframe, img, script, non-whitespace text or inline task item remains. The element is modified
   * in place.
   */
  private boolean isEmpty(final Element element, final boolean preserveRoots)
  {
    removeWhitespaceElements(element);

    if (!ignoreRemovedEmptyElements)
    {
      removeEmptyExpandMacro(element);
      removeEmptyContentByLabel(element);
      removeEmptyFieldSets(element);
    }

    removeEmptyTaggedContentFrom(element, preserveRoots);

    if (ignoreEmptyElements)
    {
      removeEmptyHtmlElements(element);
    }

    final boolean hasLink = hasLink(element);
    if (hasLink)
    {
      return false;
    }

    final boolean hasMedia = hasMedia(element);
    if (hasMedia)
    {
      return false;
    }

    final boolean hasText = hasText(element);
    if (hasText)
    {
      return false;
    }

    final boolean hasNonEmptyElements = hasNonEmptyElements(element);
    return !hasNonEmptyElements;
  }

  private boolean removeEmptyExpandMacro(final Element element)
  {
    boolean removedMacros = false;

    final Elements macroNodes = element.select(CSSQUERY_EXPAND_MACROS);
    for (final Element macroNode : macroNodes)
    {
      // One content area without text is enough to remove the whole expand container.
      final Elements contents = macroNode.select(CSSQUERY_EXPAND_MACRO_BODY);
      for (final Element content : contents)
      {
        if (!hasText(content))
        {
          macroNode.remove();
          removedMacros = true;
        }
      }
    }
    return removedMacros;
  }

  private boolean removeEmptyContentByLabel(final Element element)
  {
    boolean removedMacros = false;

    final Elements macroNodes = element.select(CSSQUERY_CONTENTBYLABEL_MACROS);
    for (final Element macroNode : macroNodes)
    {
      // Only content-by-label divs whose data-macro-name is contentbylabel are candidates, and
      // they are removed when they contain no anchor.
      if ("contentbylabel".equals(macroNode.attr("data-macro-name")))
      {
        final Elements contents = macroNode.getElementsByTag("a");
        if (contents.isEmpty())
        {
          macroNode.remove();
          removedMacros = true;
        }
      }
    }
    return removedMacros;
  }

  private boolean removeEmptyFieldSets(final Element element)
  {
    boolean removed = false;

    final Elements fieldsets = element.getElementsByTag("fieldset");
    fieldSets: for (final Element fieldSet : fieldsets)
    {
      // there is text within the fieldset
      for (final TextNode child : fieldSet.textNodes())
      {
        // A single non-blank direct text node keeps the fieldset.
        if (!child.isBlank())
        {
          continue fieldSets;
        }
      }

      // there are non-empty children
      for (final Element child : fieldSet.clone().children())
      {
        // A legend does not count as content. Any other child is emptiness-checked on a copy, so
        // the check does not remove content from the fieldset.
        if (!"legend".equals(child.tagName()) && !isEmpty(child, false))
        {
          continue fieldSets;
        }
      }

      // Reached only when all direct text is blank and every non-legend child is empty, so a
      // fieldset holding just a legend is removed.
      removed = true;
      fieldSet.remove();
    }

    return removed;
  }

  private boolean removeEmptyTaggedContentFrom(final Element element, final boolean preserveRoots)
  {
    final Elements emptyTaggedElements = element.getElementsByAttributeValue(
        DATA_PROJECTDOC_CONSIDER_EMPTY, "true");
    if (!emptyTaggedElements.isEmpty())
    {
      for (final Element emptyTaggedElement : emptyTaggedElements)
      {
        final Element parent = emptyTaggedElement.parent();
        // With preserveRoots, tagged elements directly under body or without a parent are kept;
        // the method still returns true whenever any tagged element exists.
        if (preserveRoots && (parent == null || "body".equals(parent.tagName())))
        {
          continue;
        }

        emptyTaggedElement.remove();
      }
      return true;
    }
    return false;
  }

  private boolean removeEmptyHtmlElements(final Element element)
  {
    // Every th element is removed, whatever its content.
    final Elements thElements = element.getElementsByTag("th");
    if (!thElements.isEmpty())
    {
      for (final Element th : thElements)
      {
        th.remove();
      }
      return true;
    }

    return false;
  }

  private static void removeWhitespaceElements(final Element element)
  {
    // ac|placeholder is the jsoup selector syntax for the namespaced ac:placeholder tag.
    final Elements nodes = element.select("ac|placeholder");
    for (final Element node : nodes)
    {
      node.remove();
    }
  }

  private boolean hasMedia(final Element element)
  {
    final Elements imgElements = element.select("img");
    if (!imgElements.isEmpty())
    {
      return true;
    }

    final Elements iframeElements = element.select("iframe");
    if (!iframeElements.isEmpty())
    {
      return true;
    }

    final Elements scriptElements = element.select("script");
    if (!scriptElements.isEmpty())
    {
      return true;
    }

    return false;
  }

  private boolean hasLink(final org.jsoup.nodes.Element element)
  {
    final Elements linkElements = element.select("ac|link");
    if (!linkElements.isEmpty())
    {
      return true;
    }

    final Elements iframeElements = element.select("iframe");
    if (!iframeElements.isEmpty())
    {
      return true;
    }

    return false;
  }

  private static boolean simpleIsEmptyChecks(final String body)
  {
    final boolean isEmpty = isHtmlBlank(body);
    if (isEmpty)
    {
      return true;
    }
    return false;
  }

  private static boolean isHtmlBlank(final String input)
  {
    final int length;
    // Null and the empty string count as blank; otherwise every character must pass
    // Utils.isWhitespaceOrSimilar.
    if ((input == null) || (length = input.length()) == 0)
    {
      return true;
    }

    for (int i = 0; i < length; i++)
    {
      final char character = input.charAt(i);
      if (!Utils.isWhitespaceOrSimilar(character))
      {
        return false;
      }
    }

    return true;
  }

  private static String removeTemplateButtons(final String body)
  {
    final Matcher matcher = TEMPLATE_MACRO_PATTERN.matcher(body);
    return matcher.replaceAll("");
  }

  public static boolean isBlankValue(final String value)
  {
    // Blank means one of: whitespace only, a single whitespace-like character, the literal
    // "&nbsp;", or only br tags and placeholders.
    return StringUtils.isBlank(value)
        || (value.length() == 1 && Utils.isWhitespaceOrSimilar(value.charAt(0)))
        || "&nbsp;".equals(value) || containsOnlyWhitespaceTags(value);
  }

  /**
   * Checks if the value contains nothing but line break tags and placeholders.
   *
   * @param value The value to check.
   * @return true if the value is blank after removing &lt;br&gt; tags and
   *         placeholders.
   */
  private static boolean containsOnlyWhitespaceTags(String value)
  {
    value = value.replaceAll("</br>", "");
    value = value.replaceAll("<br[^>]*>", "");
    // The placeholder pattern is greedy and does not cross line ends, so on one line it removes
    // everything from the first opening placeholder tag to the last closing one.
    value = value.replaceAll("<ac:placeholder.+</ac:placeholder>", "");

    return StringUtils.isBlank(value);
  }

  public static String replaceNbsp(final String value)
  {
    return Utils.replaceNbsp(value);
  }

  public Document parseXml(final String body)
  {
    final Document document = Jsoup.parse(body);
    // Jsoup.parse builds an HTML document, wrapping fragments in html and body elements, before
    // the document is passed to JSoupConfigurator.configureXmlParsing.
    JSoupConfigurator.configureXmlParsing(document);
    return document;
  }

  private boolean hasNonEmptyElements(final Element element)
  {
    // Any li directly under a ul with class inline-task-list counts as content, even if the item
    // has no text.
    final Elements rootElements = element.select("ul.inline-task-list > li");
    return !rootElements.isEmpty();
  }

  public static boolean hasText(final Element root)
  {
    // Returns false when the element's normalized text is blank and true when it contains any
    // character beyond whitespace-like ones; otherwise it recurses into child elements.
    final String text = root.text();
    if (StringUtils.isBlank(text))
    {
      return false;
    }
    else if (!simpleIsEmptyChecks(text))
    {
      return true;
    }

    for (final Element element : root.children())
    {
      final boolean hasText = hasText(element);
      if (hasText)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns an empty string if the passed value is considered empty.
   *
   * @param value the value to check.
   * @return the delegate value or an empty string, depending if the passed value
   *         is empty.
   */
  public String normalizeToEmptyIfEmpty(final String value)
  {
    // Uses the same checks as isEmpty(String), including template-button removal when configured.
    if (isEmpty(value))
    {
      return "";
    }
    return value;
  }
}
