/* Stand-in for Confluence's HtmlUtil (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * HTML helpers.
 */
public final class HtmlUtil
{
  // ****************************** Initializers ******************************

  private HtmlUtil()
  {
  }

  // ********************************* Methods ********************************

  /**
   * Escapes the text for HTML; {@code null} stays {@code null}.
   */
  public static String htmlEncode(final String text)
  {
    return StringEscapeUtils.escapeHtml4(text);
  }
}
