package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;

/**
 * Computes the document type property.
 */
final class PropertyProviderIsA
{

  // ********************************* Methods ********************************

  /**
   * Adds the document type as a property entitled {@code is-a}. If a property
   * with this name exists, not action is performed. If no existing property is
   * available, the type is added as a fixed property.
   * 
   * @param document where to add the type to.
   * @param doctype the type of the document to add.
   */
  static void addType(final I18NBean i18n, final ProjectdocDocument document,
      final String doctype)
  {
    final String isAName = i18n.getText("projectdoc.doctype.common.is-a");
    // An existing is-a property, artificial or not, is never overwritten.
    if (!document.hasProperty(isAName))
    {
      document.putPlainArtificial(isAName, doctype);
    }
  }
}
