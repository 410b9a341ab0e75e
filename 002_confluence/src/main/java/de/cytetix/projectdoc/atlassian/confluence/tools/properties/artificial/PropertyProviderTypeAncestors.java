/*
 * Adds derived ancestor-name properties to a loaded document. For each of its properties, the name
 * references are read, and when they are not blank an artificial property named after the source
 * property is stored with both the raw and the HTML-decoded value. A single conversion context
 * from the load context is shared by every rendering step, and no work is done when no context can
 * be created.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.CachedPropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PropertyProviderTypeAncestors {
  private static final Logger LOG =
      LoggerFactory.getLogger(PropertyProviderTypeAncestors.class);

  static void addPropertyAncestors(final ProjectdocDocument document,
      final CachedPropertiesLoadContext loadContext) {
    // Every property is rendered with this one context, so when it is null the whole document is
    // skipped, not single properties.
    final ConversionContext conversionContext =
        loadContext.createContextFor(false);
    if (conversionContext == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Cannot create context to calculate property ancestors. Skipping ...");
      }
      return;
    }

    final FragmentRenderer renderer = loadContext.getRenderer();

    for (final DocumentProperty property : document.getProperties()) {
      final String propertyName = property.getName();

      // Rendering runs before the name references are read, so a property that needs rendering has
      // already been rendered when getNameReferences is called.
      if (AbstractPropertyProvider.requiresRendering(property)) {
        property.renderAndSet(conversionContext, renderer);
      }

      final String propertyTypeAncestors = property.getNameReferences();

      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "{}: Handling artificial ancestors for property '{}' ({}) with value: {}",
            document.getConfluenceDocumentId(), propertyName,
            "AncestorTypeNames", propertyTypeAncestors);
      }

      if (StringUtils.isNotBlank(propertyTypeAncestors)) {
        final I18NBean i18n = loadContext.getI18n();
        // Properties are only added while the document has no non-artificial property for the
        // ancestor type names, looked up with the load context's i18n bean.
        if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
            "AncestorTypeNames")) {
          // The key is the property name plus a fixed suffix: a property named "Parent" yields
          // "ParentAncestorTypeNames".
          final String artificialKey = propertyName + "AncestorTypeNames";
          document.putPlainReferenceArtificial(artificialKey,
              propertyTypeAncestors,
              EncodingUtils.htmlDecode(propertyTypeAncestors));
        }
      }
    }
  }
}
