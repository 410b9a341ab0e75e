/*
 * Parses a comma-separated list of key=value pairs into a lookup table. translate falls back to
 * the key itself when no entry exists, while getTranslationOrNull returns null instead.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple translation utility.
 */
public final class Translation
{
  // ********************************* Fields *********************************

  private final Map<String, String> dictionary = new HashMap<String, String>();

  // ****************************** Constructors ******************************

  /**
   * Hidden constructor.
   */
  private Translation()
  {
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  public String translate(final String key)
  {
    final String value = dictionary.get(key);
    return value != null ? value : key;
  }

  @CheckForNull
  public String getTranslationOrNull(final String key)
  {
    final String value = dictionary.get(key);
    return value;
  }

  public static Translation fromString(final String input)
  {
    final Translation translation = new Translation();

    if (StringUtils.isBlank(input))
    {
      return translation;
    }

    final String[] tupleList = Utils.splitByComma(input);
    for (final String tuple : tupleList)
    {
      // index is the position just after the first '='. A value of 0 means no '=' was found, and
      // index equal to the length means nothing follows it; both tuples are skipped. For example,
      // "a = b" stores a→b, "a=b=c" stores a→"b=c", and "a=" is ignored. A later duplicate key
      // overwrites an earlier one.
      final int index = tuple.indexOf('=') + 1;
      if (index != 0 && index < tuple.length())
      {
        final String key = tuple.substring(0, index - 1).trim();
        final String value = tuple.substring(index).trim();
        translation.dictionary.put(key, value);
      }
    }

    return translation;
  }
}
