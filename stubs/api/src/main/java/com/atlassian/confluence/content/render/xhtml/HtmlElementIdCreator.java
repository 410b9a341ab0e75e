/* Stand-in for Confluence's HtmlElementIdCreator (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

import java.util.HashSet;
import java.util.Set;

/**
 * Creates HTML5 element ids and remembers the ids handed out, so a repeated base gets a numbered
 * suffix.
 */
public class HtmlElementIdCreator implements ElementIdCreator
{
  // ********************************* Constants ******************************

  private static final String DEFAULT_BASE = "id";

  // ********************************* Fields *********************************

  private final Set<String> generatedIds = new HashSet<>();

  // ********************************* Methods ********************************

  /**
   * Converts the text to an HTML5 id: an id must not contain white space, so runs of white space
   * become one hyphen; text of white space only yields a blank string.
   *
   * @param text the text to convert.
   * @return the id.
   */
  public static String convertToIdHtml5(final String text)
  {
    return text == null ? "" : text.trim().replaceAll("\\s+", "-");
  }

  @Override
  public String generateId()
  {
    return generateId(DEFAULT_BASE);
  }

  @Override
  public String generateId(final String base)
  {
    final String id = convertToIdHtml5(base);
    String uniqueId = id;
    for (int counter = 1; !generatedIds.add(uniqueId); counter++)
    {
      uniqueId = id + '.' + counter;
    }
    return uniqueId;
  }
}
