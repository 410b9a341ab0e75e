/*
 * Converts a stored document row into a ProjectdocDocument, copying each property in stored
 * position order.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;

import java.util.Arrays;

class DocumentTransformer
{
  // --- business -------------------------------------------------------------

  public ProjectdocDocument transformDocument(
      final AoProjectdocDocument aoDocument)
  {
    final ProjectdocDocument document = new ProjectdocDocument(
        aoDocument.getDocumentId());
    final AoProjectdocDocumentProperty[] properties = aoDocument
        .getProperties();
    // Sorts the array returned by getProperties in place, so properties are put into the document
    // in position order.
    Arrays.sort(properties, PositionComparator.SINGLETON);

    for (final AoProjectdocDocumentProperty property : properties)
    {
      final String name = property.getName();

      final String originalValue = property.getOriginalValue();
      final String originalNormalizedValue = property
          .getNormalizedOriginalValue();

      final String renderedValue;
      final String renderedNormalizedValue;
      // Rendered values are kept only when the whole document is marked valid; otherwise they
      // become null, while the original values and each property's own validity flag are still
      // copied.
      if (aoDocument.isValid())
      {
        renderedValue = property.getRenderedValue();
        renderedNormalizedValue = property.getNormalizedRenderedValue();
      }
      else
      {
        renderedValue = null;
        renderedNormalizedValue = null;
      }

      final String controls = property.getControls();
      document.put(name, originalValue, originalNormalizedValue, renderedValue,
          renderedNormalizedValue, controls, property.getType(),
          property.isValid());
    }

    return document;
  }

}
