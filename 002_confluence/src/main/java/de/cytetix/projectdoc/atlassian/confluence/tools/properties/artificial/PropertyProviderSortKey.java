package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;

/**
 * Provides a default for the sort key.
 */
final class PropertyProviderSortKey
{

  // ********************************* Methods ********************************

  /**
   * Copies the {@code name} property to {@code sortKey} if the sort key is
   * blank and not delegated or no {@code sortKey} property is available.
   * 
   * @param i18n the bean to provide localization messages as well.
   * @param document where to inject the sort key if necessary.
   */
  static void adjustSortKeyWithDefaults(final I18NBean i18n,
      final ProjectdocDocument document)
  {
    final String sortKeyName =
        i18n.getText("projectdoc.doctype.common.sortKey");
    final DocumentProperty defaultProperty = document.getProperty(sortKeyName);

    final boolean setDefault;
    // A delegated sort key with a blank original is kept, so the delegate can supply its value.
    if (defaultProperty == null
        || (defaultProperty.isBlankOriginal()
            && !defaultProperty.hasControl("delegate")))
    {
      setDefault = true;
    }
    else
    {
      setDefault = false;
    }

    if (setDefault)
    {
      final String defaultNameName =
          i18n.getText("projectdoc.doctype.common.name");
      final DocumentProperty defaultNameProperty =
          document.getProperty(defaultNameName);
      // The sort key copies the name's stored value as it is, without rendering; a blank name adds
      // no sort key.
      if (defaultNameProperty != null
          && !defaultNameProperty.isBlankOriginal())
      {
        document.putArtificialClone(sortKeyName, defaultNameProperty.getValue());
      }
    }
  }
}
