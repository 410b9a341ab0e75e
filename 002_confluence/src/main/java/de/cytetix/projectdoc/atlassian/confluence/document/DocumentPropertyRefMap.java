/*
 * Groups property references by property name so that their values can be merged. add files each
 * reference into a set under its name. toMap joins each set into one space-separated string, and
 * toPropertyValue combines the decoded values of all references into one comma-separated result.
 * State persists between calls, so references must be added before either conversion.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DocumentPropertyRefMap
{
  // --- constants ------------------------------------------------------------

  public static final String KEY = DocumentPropertyRefMap.class.getName();

  private static final Logger LOG =
      LoggerFactory.getLogger(DocumentPropertyRefMap.class);

  // --- members --------------------------------------------------------------

  private final Map<String, Set<DocumentPropertyRef>> entries = new HashMap<>();

  // --- business -------------------------------------------------------------

  public void add(final DocumentPropertyRef ref)
  {
    final String propertyName = ref.getPropertyName();
    // A set is created on first use for each name. Because reference equality ignores the value, a
    // second reference to the same space, page and name is dropped even if its value differs.
    Set<DocumentPropertyRef> set = entries.get(propertyName);
    if (set == null)
    {
      set = new HashSet<>();
      entries.put(propertyName, set);
    }

    set.add(ref);
  }

  public Map<String, String> toMap()
  {
    final Map<String, String> propertyMap = new HashMap<>();

    for (final Map.Entry<String, Set<DocumentPropertyRef>> entry : entries
        .entrySet())
    {
      final StringBuilder buffer = new StringBuilder(256);
      for (final DocumentPropertyRef ref : entry.getValue())
      {
        // Each reference is followed by a space, so the string ends with one, for example "DOC.A:x
        // DOC.B:x ".
        buffer.append(ref).append(' ');
      }
      propertyMap.put(entry.getKey(), buffer.toString());
    }

    return propertyMap;
  }

  @Nullable
  public String toPropertyValue()
  {
    int size = entries.size();

    // Several distinct names are only logged as a warning; the values of all of them are still
    // merged below.
    if (size > 1 && LOG.isWarnEnabled())
    {
      final StringBuilder buffer = new StringBuilder(256);
      for (final Map.Entry<String, Set<DocumentPropertyRef>> entry : entries
          .entrySet())
      {
        buffer.append(' ').append(entry.getKey());
        for (final DocumentPropertyRef ref : entry.getValue())
        {
          buffer.append(ref).append(' ');
        }
        buffer.append('\n');
      }
      LOG.warn("More than one property found: {}", buffer);
    }

    if (size == 0)
    {
      return null;
    }

    final Set<String> set = new HashSet<>();
    for (final Map.Entry<String, Set<DocumentPropertyRef>> entry : entries
        .entrySet())
    {
      for (final DocumentPropertyRef ref : entry.getValue())
      {
        final String value = ref.getPropertyValue();
        if (value != null)
        {
          // Values are HTML-decoded before deduplication, so encoded and plain forms of the same
          // text become one item.
          set.add(EncodingUtils.htmlDecode(value));
        }
      }
    }

    // Null is returned when nothing was added and also when no reference carried a value.
    if (set.isEmpty())
    {
      return null;
    }

    final StringBuilder buffer = new StringBuilder(128);
    // Items are joined with ", " in HashSet iteration order, not in the order they were added.
    for (final String item : set)
    {
      if (buffer.length() > 0)
      {
        buffer.append(", ");
      }
      buffer.append(item);
    }
    return buffer.toString();
  }
}
