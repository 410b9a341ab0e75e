/* Stand-in for the Atlassian platform's HtmlEncoder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.html.encode;

/**
 * Encodes text for HTML element content and attribute values.
 */
public final class HtmlEncoder
{
  private HtmlEncoder()
  {
    // static use only.
  }

  /**
   * @return the text with <code>&amp; &lt; &gt; &quot; &#39;</code> encoded; {@code null} stays
   *         {@code null}.
   */
  public static String encode(final String text)
  {
    if (text == null)
    {
      return null;
    }
    final StringBuilder buffer = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++)
    {
      final char c = text.charAt(i);
      switch (c)
      {
        case '&':
          buffer.append("&amp;");
          break;
        case '<':
          buffer.append("&lt;");
          break;
        case '>':
          buffer.append("&gt;");
          break;
        case '"':
          buffer.append("&quot;");
          break;
        case '\'':
          buffer.append("&#39;");
          break;
        default:
          buffer.append(c);
      }
    }
    return buffer.toString();
  }
}
