/*
 * Shared base for attachment parsers that records each parsed key and value on a property tracker
 * as a rendered literal.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.attachment;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValueType;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyTracker;

/**
 * Basic functions to parse attachments.
 */
public abstract class AbstractAttachmentParser implements AttachmentParser {
  private final PropertyTracker tracker;

  protected AbstractAttachmentParser(final PropertyTracker tracker) {
    this.tracker = tracker;
  }

  protected void addProperty(final String currentKey, final String value,
      final String controlString, final int valuePosition) {
    // The tracker gets valuePosition + 1, so a value found at position 4 is recorded at 5.
    tracker.property(currentKey, value, controlString, valuePosition + 1,
        DocumentPropertyValueType.RENDERED_LITERAL, true);
  }
}
