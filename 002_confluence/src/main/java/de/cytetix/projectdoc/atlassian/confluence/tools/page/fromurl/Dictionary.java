/*
 * Maps metadata keys to property names. It is built from a comma-separated list of assignments
 * read from the blueprint context under DICTIONARY_MAPPING. Its key set tells the fetch which
 * metadata to request, and get turns each fetched key into a property name.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page.fromurl;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Dictionary implements Serializable
{
  private static final long serialVersionUID = 1L;

  // --- constants ------------------------------------------------------------

  public static final String KEY = "projectdoc.createFromUrl.dictionary";

  /**
   * The context key of the raw mapping string that create splits into assignments.
   */
  public static final String DICTIONARY_MAPPING = "projectdoc.dictionaryMapping";

  // --- members --------------------------------------------------------------

  private final Map<String, String> map;

  // --- construction ---------------------------------------------------------

  public Dictionary()
  {
    this.map = new HashMap<String, String>();
  }

  public void add(final String key, final String value)
  {
    // A repeated key replaces the earlier value, so the last assignment for a key in the mapping
    // wins.
    map.put(key, value);
  }

  private void add(final Utils.Assignment assignment)
  {
    add(assignment.getId(), assignment.getValue());
  }

  public String get(final String key)
  {
    // Returns null for an unknown key; callers then fall back to the key itself.
    return map.get(key);
  }

  public Set<String> createKeys()
  {
    // Returns the HashMap's live key view, so later adds appear in it and removals through it
    // alter the dictionary.
    return map.keySet();
  }

  // --- static ---------------------------------------------------------------

  public static Dictionary create(final BlueprintContext blueprintContext,
      final I18NBean i18nBean)
  {
    final String dictionaryMapping = (String) blueprintContext
        .get(DICTIONARY_MAPPING);

    final Dictionary dictionary = new Dictionary();

    // A missing or blank mapping yields an empty dictionary, never null.
    if (StringUtils.isNotBlank(dictionaryMapping))
    {
      final String[] assignmentStrings = Utils
          .splitByComma(dictionaryMapping);
      for (final String assignmentString : assignmentStrings)
      {
        final Utils.Assignment assignment =
            Utils.splitAssignment(assignmentString);
        dictionary.add(assignment);
      }
    }

    return dictionary;
  }

}
