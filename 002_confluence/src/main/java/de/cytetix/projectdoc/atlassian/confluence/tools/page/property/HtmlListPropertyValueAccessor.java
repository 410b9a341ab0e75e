package de.cytetix.projectdoc.atlassian.confluence.tools.page.property;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Accessor for a property stored as an HTML list; each list item's inner HTML is one value.
 */
public class HtmlListPropertyValueAccessor extends AbstractPropertyValueAccessor {
  // ********************************* Fields *********************************
  private final String htmlListElementName;

  // ****************************** Constructors ******************************

  /**
   * The default constructor to creates and initialize the HTML list accessor.
   *
   * @param htmlListElementName
   *          the tag name of the list, either {@code ol} or {@code ul}.
   * @param propertyValue
   *          the stored value of the property.
   */
  private HtmlListPropertyValueAccessor(final String htmlListElementName,
      final List<String> propertyValue) {
    super(propertyValue);

    this.htmlListElementName = htmlListElementName;
  }

  public static PropertyValueAccessor createAccessor(final Element body) {
    // The search covers the whole body, so a ul is preferred over an ol even if the ol comes
    // first.
    Elements uls = body.getElementsByTag("ul");
    if (!uls.isEmpty()) {
      List<String> list = transformElementsToHtmlStrings(uls);
      return new HtmlListPropertyValueAccessor("ul", list);
    }

    Elements ols = body.getElementsByTag("ol");
    if (!ols.isEmpty()) {
      List<String> list = transformElementsToHtmlStrings(ols);
      return new HtmlListPropertyValueAccessor("ol", list);
    }

    return null;
  }

  private static List<String> transformElementsToHtmlStrings(Elements uls) {
    // Only the first list is used; only its direct li children become values, so nested items
    // stay inside their parent item's HTML.
    final Element ul = uls.first();
    final Elements lis = ul.children();
    final List<String> list = new ArrayList<String>(lis.size());
    if (!uls.isEmpty()) {

      for (final Element li : lis) {
        if (!"li".equals(li.tagName())) {
          continue;
        }
        final String content = li.html();
        list.add(content);
      }
    }

    return list;
  }

  // ******************************* Overrides ********************************

  @Override
  public String toString() {
    // Values are inserted unescaped because they hold item HTML read by html().
    final StringBuilder buffer = new StringBuilder(128);

    buffer.append('<').append(htmlListElementName).append('>');

    for (String value : values) {
      buffer.append("<li>").append(value).append("</li>");
    }

    buffer.append("</").append(htmlListElementName).append('>');

    return buffer.toString();
  }
}
