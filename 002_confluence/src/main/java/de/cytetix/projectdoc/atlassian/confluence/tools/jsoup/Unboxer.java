/*
 * Removes box elements from a jsoup tree: clean(Element) cleans the children depth-first from last
 * to first, then replaces the element with its own children when its tag is in the configured name
 * set and it has no attributes or only a non-blank style. The settings are fixed at construction.
 * DEFAULT covers div, span and p, and CLEAR_ALL_BOX_ELEMENTS covers the disblocker's block element
 * names. clean(String) parses the HTML into a body, applies CLEAR_ALL_BOX_ELEMENTS, and returns
 * the inner HTML.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.jsoup;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Element;

/**
 * Removes box elements like {@code div} or {@code span}.
 */
public final class Unboxer
{
  // ********************************* Fields *********************************

  private static final String[] DEFAULTS = {"div", "span", "p"};

  public static final Unboxer DEFAULT = new Unboxer();

  public static final Unboxer CLEAR_ALL_BOX_ELEMENTS =
      new Unboxer(HtmlDisblocker.BLOCK_ELEMENT_NAMES);

  private final Collection<String> unboxElementNames;

  /**
   * When true, p elements that count as wrapping macros are kept instead of unwrapped. Only the
   * two-argument constructor can set this.
   */
  private final boolean allowWrappingMacros;

  // ****************************** Constructors ******************************

  public Unboxer()
  {
    this(DEFAULTS);
  }

  public Unboxer(final String... unboxElementNames)
  {
    this(new HashSet<String>(Arrays.asList(unboxElementNames)), false);
  }

  public Unboxer(final Collection<String> unboxElementNames)
  {
    this(unboxElementNames, false);
  }

  public Unboxer(final Collection<String> unboxElementNames,
      final boolean allowWrappingMacros)
  {
    this.unboxElementNames = unboxElementNames;
    this.allowWrappingMacros = allowWrappingMacros;
  }

  // ********************************* Methods ********************************

  public void clean(final Element element)
  {
    final List<Element> children = element.children();
    if (!children.isEmpty())
    {
      // Recursion runs backward. Unwrapping child i splices its children in at position i, which
      // shifts only later indexes, and those have already been visited.
      for (int i = element.children().size() - 1; i >= 0; i--)
      {
        final Element child = element.child(i);
        clean(child);
      }
    }

    final String tagName = element.tagName();
    if (unboxElementNames.contains(tagName)
        && attributesConstraintMatches(element)
        && (!allowWrappingMacros || !isWrappingMacro(element)))
    {
      element.unwrap();
    }
  }

  private static boolean attributesConstraintMatches(final Element element)
  {
    final int attributeCount = element.attributes().size();
    // Example: <span style="color:red"> qualifies, but <span class="x"> and <span style="a"
    // id="b"> do not, so a qualifying box is dropped together with its style.
    return attributeCount == 0
        || (attributeCount == 1 && StringUtils.isNotBlank(element.attr("style")));
  }

  private boolean isWrappingMacro(final Element element)
  {
    // A wrapping macro here is a p with at least one child element whose parent carries the
    // content-wrapper class.
    final Element parent = element.parent();
    if (parent != null
        && "p".equals(element.tagName())
        && parent.hasClass("content-wrapper")
        && element.children().size() > 0)
    {
      return true;
    }

    return false;
  }

  public String clean(final String html)
  {
    final Element element = JSoupUtils.parseForHtmlBody(html);
    // Uses the shared CLEAR_ALL_BOX_ELEMENTS instance, not this instance's names or flag.
    CLEAR_ALL_BOX_ELEMENTS.clean(element);
    final String cleanedBody = JSoupUtils.getInnerHtml(element);
    return cleanedBody;
  }
}
