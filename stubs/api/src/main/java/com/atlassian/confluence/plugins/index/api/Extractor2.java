/* Stand-in for Confluence's Extractor2 (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

/**
 * A search extractor: gives the search index additional text and fields for a searchable object.
 */
public interface Extractor2
{
  /**
   * @param searchable the object being indexed.
   * @return the text to add to the object's searchable text, or <code>null</code> for none.
   */
  StringBuilder extractText(Object searchable);

  /**
   * @param searchable the object being indexed.
   * @return the fields to add to the object's document, or <code>null</code> for none.
   */
  Collection<FieldDescriptor> extractFields(Object searchable);
}
