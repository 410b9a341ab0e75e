/*
 * Declares two update operations that each take a ReindexTracker: one applies a Diff, and the
 * other adjusts references to a deleted PropertiesDocument.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;

public interface ProjectdocDocumentUpdater
{
  // ******************************** Methods *********************************

  void update(final ReindexTracker reindexTracker, final Diff diff);

  void updateReferencesToDeleted(final ReindexTracker reindexTracker,
      final PropertiesDocument doc);
}
