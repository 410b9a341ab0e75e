/*
 * Common callback through which each indexable property value reaches a collector.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene;

import com.atlassian.confluence.core.ContentEntityObject;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;

interface Handler {
  void handle(ContentEntityObject page, String propertyName,
      String normalizedValue, DocumentProperty property);
}
