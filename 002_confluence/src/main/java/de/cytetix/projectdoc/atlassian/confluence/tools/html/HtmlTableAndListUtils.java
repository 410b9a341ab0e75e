package de.cytetix.projectdoc.atlassian.confluence.tools.html;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Some utility methods to handle HTML tables and lists.
 */
public final class HtmlTableAndListUtils
{
  // ********************************* Constructors ****************************

  /**
   * Don't allow instantiation of utility class.
   */
  private HtmlTableAndListUtils()
  {
    // prevent instantiation
  }

  // ********************************* Methods *********************************

  /**
   * Retrieves the amount of rows in a table, or else of items in a list or of
   * terms in a definition list.
   *
   * @param input the table or list as HTML markup.
   * @return the number of rows (without a heading row) or items.
   */
  public static int count(final String input)
  {
    if (StringUtils.isNotBlank(input))
    {
      // Counting checks rows first, then list items, then definition terms; the first kind present
      // wins and nested kinds are ignored.
      final Element body = JSoupUtils.parseForHtmlBody(input);

      final Elements trs = body.getElementsByTag("tr");
      if (!trs.isEmpty())
      {
        final int size = trs.size();
        if (firstRowIsHeading(trs))
        {
          // For example, a header row plus three data rows gives 3.
          return size - 1;
        }
        return size;
      }

      final Elements lis = body.getElementsByTag("li");
      if (!lis.isEmpty())
      {
        return lis.size();
      }

      final Elements dts = body.getElementsByTag("dt");
      if (!dts.isEmpty())
      {
        return dts.size();
      }
    }

    return 0;
  }

  private static boolean firstRowIsHeading(final Elements trs)
  {
    final Element firstTr = trs.first();
    if (firstTr != null)
    {
      final Elements tds = firstTr.getElementsByTag("td");
      // A first row with no td cells (only th cells) is taken as the heading row.
      return tds.isEmpty();
    }
    return false;
  }
}
