/*
 * Parses a comma-separated list of key=value1|value2 tuples into two maps: one from each key to
 * its set of alternatives, and one from each alternative back to its key. Instances come only from
 * fromString, which fills the forward map through getAlternatives. translate and reverseLookup
 * only read the maps.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

public final class Alternatives
{
  private final Map<String, Set<String>> dictionary = new HashMap<String, Set<String>>();
  private final Map<String, String> reverseDictionary = new HashMap<String, String>();

  private Alternatives()
  {
  }

  // --- factory --------------------------------------------------------------

  public static Alternatives fromString(final String input)
  {
    final Alternatives translation = new Alternatives();

    if (StringUtils.isBlank(input))
    {
      return translation;
    }

    final String[] tupleList = Utils.splitByComma(input);
    for (final String tuple : tupleList)
    {
      // indexOf returns -1 when there is no '=', which makes index 0; an index equal to the length
      // means nothing follows the '='. For example, "a=x|y" gives index 2, key "a" and values x
      // and y.
      final int index = tuple.indexOf('=') + 1;
      if (index != 0 && index < tuple.length())
      {
        final String key = tuple.substring(0, index - 1).trim();
        final String[] values = Utils.splitByChar(tuple.substring(index), '|');
        final Set<String> alternatives = translation.getAlternatives(key);

        for (final String alternative : values)
        {
          // A value listed under several keys maps back to whichever key was parsed last.
          translation.reverseDictionary.put(alternative, key);
        }
        // The set drops duplicate values, and repeated tuples for one key merge into a single set.
        alternatives.addAll(Arrays.asList(values));
      }
    }

    return translation;
  }

  // --- transformation -------------------------------------------------------

  public Set<String> translate(final String key)
  {
    // Returns null for an unknown key, unlike getAlternatives, which creates an entry.
    final Set<String> value = dictionary.get(key);
    return value;
  }

  public Set<String> getAlternatives(final String key)
  {
    // Stores an empty set on the first lookup, so even read-only calls add keys to the dictionary.
    Set<String> alternatives = dictionary.get(key);
    if (alternatives == null)
    {
      alternatives = new HashSet<String>();
      dictionary.put(key, alternatives);
    }
    return alternatives;
  }

  @CheckForNull
  public String reverseLookup(final String key)
  {
    return reverseDictionary.get(key);
  }
}
