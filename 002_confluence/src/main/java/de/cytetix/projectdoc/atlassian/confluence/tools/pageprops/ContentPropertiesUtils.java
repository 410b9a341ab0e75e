/*
 * Reduces a document property value to plain text for storage as a content property. It prefers
 * the normalized rendered value, falls back to the normalized original value, and returns null
 * only when both are null. If HTML-encoding the chosen value reproduces its raw counterpart, the
 * value has no markup and only goes through character replacement and trimming. Otherwise its tags
 * are stripped first.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.pageprops;

import com.atlassian.confluence.search.lucene.extractor.HTMLSearchableTextExtractor;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import javax.annotation.Nullable;

import org.xml.sax.SAXException;

public class ContentPropertiesUtils
{
  // --- construction ---------------------------------------------------------

  private ContentPropertiesUtils()
  {
    // utility class
  }

  // --- business -------------------------------------------------------------
  @Nullable
  @SuppressWarnings("deprecation")
  public static String normalizeValue(final DocumentPropertyValue propertyValue)
  {
    String normalizedValue = propertyValue.getNormalizedRenderedValue();
    if (normalizedValue == null)
    {
      normalizedValue = propertyValue.getNormalizedOriginalValue();
      if (normalizedValue == null)
      {
        return null;
      }

      final String escapedNormalizedValue = EncodingUtils.htmlEncode(normalizedValue);
      // The fallback came from the original value, so it is checked against the raw original
      // rather than the rendered value.
      if (escapedNormalizedValue.equals(propertyValue.getOriginalValue()))
      {
        return contentNormalize(normalizedValue);
      }
    }
    else
    {
      final String escapedNormalizedValue = EncodingUtils.htmlEncode(normalizedValue);
      if (escapedNormalizedValue.equals(propertyValue.getRenderedValue()))
      {
        return contentNormalize(normalizedValue);
      }
    }

    // Markup is present here; on a SAXException the value keeps its tags but is still normalized.
    try
    {
      normalizedValue = HTMLSearchableTextExtractor.stripTags(normalizedValue);
    }
    catch (final SAXException e)
    {
      // ignore
    }

    return contentNormalize(normalizedValue);
  }

  @Nullable
  private static String contentNormalize(final String value)
  {
    // A null value passes through unchanged.
    if (value != null)
    {
      final String replaced = Utils.replaceChars(value);
      return Utils.trim(replaced);
    }
    return value;
  }
}
