/* Stand-in for Confluence's GeneralUtil (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util;

/**
 * General helpers.
 */
public final class GeneralUtil
{
  // ****************************** Initializers ******************************

  private GeneralUtil()
  {
  }

  // ********************************* Methods ********************************

  /**
   * Escapes the text for HTML; {@code null} stays {@code null}.
   */
  public static String htmlEncode(final String text)
  {
    return HtmlUtil.htmlEncode(text);
  }
}
