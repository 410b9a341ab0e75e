/*
 * Turns one property value into Lucene field descriptors and collects them in a list that becomes
 * the field part of a LuceneResult. Each value gets a stored, analyzed field under the property
 * name, and a second one under the normalized name when that differs. The value, or each of its
 * list elements, then gets non-stored fields under the normalized name. One of these holds the
 * anti-tokenized text and is added only when anti-tokenizing changes the whole value. The other is
 * added always, under the name plus "Exact".
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the storage of document properties into Lucene.
 */
class FieldHandler implements Handler {
  /**
   * Logs under DocumentPropertiesExtractor's logger, so these messages share its level settings.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(DocumentPropertiesExtractor.class);

  /**
   * Starts with room for 32 descriptors and grows as needed. It collects across all properties of
   * one document.
   */
  private final List<FieldDescriptor> fieldDescriptors =
      new ArrayList<FieldDescriptor>(32);

  /**
   * Returns the live list, not a copy.
   */
  List<FieldDescriptor> getFieldDescriptors() {
    return fieldDescriptors;
  }

  @Override
  public void handle(final ContentEntityObject page,
      final String propertyName, final String normalizedValue,
      final DocumentProperty property) {
    storeToLucene(propertyName, normalizedValue, property);
  }

  private void storeToLucene(final String propertyName,
      final String normalizedValue, final DocumentProperty property) {
    final FieldDescriptor desc =
        new FieldDescriptor(propertyName, normalizedValue,
            FieldDescriptor.Store.YES, FieldDescriptor.Index.ANALYZED);
    fieldDescriptors.add(desc);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Added analyzed field for property '" + propertyName
          + "' and value '" + normalizedValue + "'.");
    }

    final String luceneNormPropertyName =
        Utils.normalizePropertyName(propertyName);
    // The second stored field is added only when normalizing changes the name, so no name gets a
    // duplicate field.
    if (!propertyName.equals(luceneNormPropertyName)) {
      final FieldDescriptor normDesc =
          new FieldDescriptor(luceneNormPropertyName, normalizedValue,
              FieldDescriptor.Store.YES, FieldDescriptor.Index.ANALYZED);
      fieldDescriptors.add(normDesc);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Added analyzed field for property '"
            + luceneNormPropertyName + "' and value '" + normalizedValue
            + "'.");
      }
    }

    final String antiTokenizedValue =
        MacroUtils.antiTokenize(normalizedValue);
    // Computed once on the whole value, not per element. When it is true, every element gets the
    // tokensafe field, even elements that anti-tokenizing leaves unchanged.
    final boolean differsFromOriginal =
        !Objects.equals(normalizedValue, antiTokenizedValue);

    // Sections and "is-single-value" properties keep the value whole. Others are split, so a
    // three-element list whose whole value changes under anti-tokenizing yields three tokensafe
    // and three Exact fields.
    if (property.isSection() || property.hasControl("is-single-value")) {
      handle(luceneNormPropertyName, differsFromOriginal, normalizedValue);
    } else {
      final String[] listValue = property.splitToElements(normalizedValue);
      for (final String listElement : listValue) {
        handle(luceneNormPropertyName, differsFromOriginal, listElement);
      }
    }
  }

  /**
   * Both descriptors added here are Store.NO and Index.ANALYZED, and both hold the element's
   * anti-tokenized form.
   */
  private void handle(final String luceneNormPropertyName,
      final boolean differsFromOriginal, final String listElement) {
    final String antiToken = MacroUtils.antiTokenize(listElement);

    if (differsFromOriginal) {
      final FieldDescriptor notAnalyzed =
          new FieldDescriptor(luceneNormPropertyName, antiToken,
              FieldDescriptor.Store.NO, FieldDescriptor.Index.ANALYZED);
      fieldDescriptors.add(notAnalyzed);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Added analyzed-tokensafe field for property '"
            + luceneNormPropertyName + "' and value '" + antiToken + "'.");
      }
    }

    final String notAnalyzedPropertyName = luceneNormPropertyName + "Exact";
    final FieldDescriptor notAnalyzed =
        new FieldDescriptor(notAnalyzedPropertyName, antiToken,
            FieldDescriptor.Store.NO, FieldDescriptor.Index.ANALYZED);
    fieldDescriptors.add(notAnalyzed);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Added analyzed-tokensafe field for property '"
          + notAnalyzedPropertyName + "' and value '" + antiToken + "'.");
    }
  }
}
