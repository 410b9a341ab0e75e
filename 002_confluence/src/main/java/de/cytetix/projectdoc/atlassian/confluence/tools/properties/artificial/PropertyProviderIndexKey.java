package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.IndexRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.CachedPropertiesLoadContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides a default for the index key as the special property {@code indexKey}
 * from the first letter of the name in upper case if not blank.
 */
public final class PropertyProviderIndexKey
{

  // ********************************* Methods ********************************

  /**
   * Set default the index key as the default value to upper case first letter of
   * the name property if the index key is blank.
   * 
   * @param cachedLoadContext provides context related information to retrieve
   *          cached data. This might be note set every time the provider is
   *          invoked.
   */
  static void handleIndexKey(final CachedPropertiesLoadContext cachedLoadContext,
      final ConversionContext conversionContext)
  {
    final ProjectdocDocument document = cachedLoadContext.getDocument();
    final String indexKeyName =
        cachedLoadContext.getText("projectdoc.doctype.common.indexKey");
    final DocumentProperty indexKeyProperty = document.getProperty(indexKeyName);
    // An index key that is given and not blank is kept; the default is only computed when the
    // property is missing or its original value is blank.
    if (!DocumentProperty.isBlankOriginal(indexKeyProperty))
    {
      return;
    }

    final String nameName =
        cachedLoadContext.getText("projectdoc.doctype.common.name");
    final DocumentProperty nameProperty = document.getProperty(nameName);
    // Without a conversion context the name cannot be rendered, so no default index key is set.
    if (nameProperty != null && conversionContext != null)
    {
      nameProperty.renderAndSet(conversionContext, cachedLoadContext.getRenderer());
      final String nameValue = nameProperty.getNormalizedRenderedValue();
      if (StringUtils.isNotBlank(nameValue))
      {
        // The key comes from the rendered, normalized name, so markup in the name does not become
        // the index key.
        final String indexKeyValue = calcIndexKey(nameValue);
        document.putPlainArtificial(indexKeyName, indexKeyValue);
      }
    }
  }

  /**
   * Returns the index key for the provided name. The index key is the first
   * letter or digit in upper case. If the value contains no letter or digit,
   * the first character of the value is used in upper case.
   * 
   * @param nameValue the value of the {@code name} property.
   * @return the corresponding index key.
   */
  public static String calcIndexKey(final String nameValue)
  {
    // The caller must pass a non-empty string: an empty value skips the loop and charAt(0) throws
    // StringIndexOutOfBoundsException.
    final int length = nameValue.length();
    for (int i = 0; i < length; i++)
    {
      final char ch = nameValue.charAt(i);
      // Leading punctuation is skipped, for example "(beta) API" gives "B".
      if (Character.isLetter(ch) || Character.isDigit(ch))
      {
        return IndexRenderer.normalizeIndex(String.valueOf(Character
            .toUpperCase(ch)));
      }
    }

    // This fallback is not passed through normalizeIndex, unlike the letter or digit case; for
    // example "--" gives "-".
    return String.valueOf(Character.toUpperCase(nameValue.charAt(0)));
  }
}
