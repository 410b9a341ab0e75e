package de.cytetix.projectdoc.atlassian.confluence.tools.jsoup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Utility methods to parse Confluence tables in jSoup DOM structures.
 * 
 */
public final class JSoupTableUtils
{
  // ****************************** Constructors ******************************

  private JSoupTableUtils()
  {
    // prevent instantiation. Static use only.
  }

  // ****************************** Methods ***********************************

  /**
   * Returns the non-blank text labels of all table header cells found in the
   * given HTML content.
   * 
   * @param bodyStorageFormatHtml the html content containing the table where
   *          the headers should be extracted from.
   * @return a list containing all header labels.
   */
  public static List<String> getAllTableHeaders(String bodyStorageFormatHtml)
  {
    if (StringUtils.isBlank(bodyStorageFormatHtml))
    {
      // Blank content gives an empty immutable list without parsing.
      return Collections.emptyList();
    }

    final Element body = JSoupUtils.parseForHtmlBody(bodyStorageFormatHtml);
    // All th elements at any depth are collected, across every table in the content and in
    // document order.
    final Elements ths = body.getElementsByTag("th");

    final List<String> headerLabels = new ArrayList<String>(ths.size());
    for (final Element th : ths)
    {
      final String label = th.text();
      // Header cells with blank text are skipped, so the list can be shorter than the number of th
      // cells.
      if (StringUtils.isNotBlank(label))
      {
        headerLabels.add(label);
      }
    }
    return headerLabels;
  }
}
