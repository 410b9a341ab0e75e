/*
 * Appends each value to one buffer after a space, so the values "a", "b" and "c" become " a b c".
 * The buffer becomes the text of a LuceneResult.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene;

import com.atlassian.confluence.core.ContentEntityObject;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;

/**
 * Collects the values of document properties as text for Lucene.
 */
class TextHandler implements Handler {
  /**
   * Starts at 1024 characters and grows as needed. getBuffer hands out this live builder.
   */
  private final StringBuilder buffer = new StringBuilder(1024);

  StringBuilder getBuffer() {
    return buffer;
  }

  @Override
  public void handle(final ContentEntityObject page,
      final String propertyName, final String normalizedValue,
      final DocumentProperty property) {
    buffer.append(' ').append(normalizedValue);
  }
}
