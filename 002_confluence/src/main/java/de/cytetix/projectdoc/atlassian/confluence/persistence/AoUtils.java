/*
 * Removes a stored document together with its properties, or only its properties, after looking it
 * up by Confluence document ID, and formats a document or property as labelled multi-line text.
 * Both lookups allow at most one document per ID and throw IllegalStateException otherwise. Each
 * formatter comes in a pair: the String variant allocates a buffer and delegates to the
 * StringBuilder variant, and the document formatter calls the property formatter once per row.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;

import javax.annotation.Nullable;

import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for active objects.
 */
public final class AoUtils
{
  // ********************************** Constants ******************************

  /**
   * The prefix of the table names of the entities.
   */
  public static final String TABLE_ID_PREFIX = "PD5";

  /**
   * A constant used for missing values when rendering properties.
   */
  private static final String N_A = "<n/a>";

  // ****************************** Initialization *****************************

  private AoUtils()
  {
    // constants only
  }

  // ********************************* Methods *********************************

  static boolean deleteIfExists(final ActiveObjects ao,
      final long documentId)
  {
    // The document ID is bound as a boxed Long to the single placeholder of the raw DOCUMENT_ID
    // condition.
    final AoProjectdocDocument[] documents =
        ao.find(AoProjectdocDocument.class, "DOCUMENT_ID = ?",
            Long.valueOf(documentId));
    // No match means nothing was deleted, so the caller gets false rather than an exception.
    if (documents.length == 0)
    {
      return false;
    }
    else if (documents.length == 1)
    {
      final AoProjectdocDocument document = documents[0];
      final AoProjectdocDocumentProperty[] property = document.getProperties();
      // Properties go before the document row, so no property row is left pointing at a removed
      // document, since each property's document is marked NotNull.
      ao.delete((RawEntity<?>[]) property);
      ao.delete(document);
      return true;
    }
    else
    {
      // Two or more rows for one ID break the one-document-per-ID rule, so nothing is deleted.
      throw new IllegalStateException(
          "Found more than one entity of type AoProjectdocDocument with"
              + " Confluence document ID " + documentId);
    }
  }

  /**
   * Deletes all properties of an {@link AoProjectdocDocument} if the document
   * exists, and returns that document.
   * 
   * @param ao provider for data access of Active Objects.
   * @param documentId the document ID.
   * @return the document whose properties have been deleted, or {@code null}
   *         if there is no such document.
   */
  @Nullable
  static AoProjectdocDocument deleteAllPropertiesIfExists(final ActiveObjects ao,
      final long documentId)
  {
    final AoProjectdocDocument[] documents =
        ao.find(AoProjectdocDocument.class, "DOCUMENT_ID = ?",
            Long.valueOf(documentId));
    // A null result is what AoPropertyTracker.replace takes as its cue to fall back to
    // fetchOrCreate.
    if (documents.length == 0)
    {
      return null;
    }
    else if (documents.length == 1)
    {
      final AoProjectdocDocument document = documents[0];
      final AoProjectdocDocumentProperty[] property = document.getProperties();
      ao.delete((RawEntity<?>[]) property);
      // Unlike deleteIfExists, the document row stays, with its version and validity unchanged, so
      // the caller can attach fresh properties to the same entity.
      return document;
    }
    else
    {
      throw new IllegalStateException(
          "Found more than one entity of type AoProjectdocDocument with"
              + " Confluence document ID " + documentId);
    }
  }

  /**
   * The buffer starts at 2048 characters and grows as long values need.
   */
  static String toString(final AoProjectdocDocument document)
  {
    final StringBuilder buffer = new StringBuilder(2048);
    toString(buffer, document);
    return buffer.toString();
  }

  static void toString(final StringBuilder buffer,
      final AoProjectdocDocument document)
  {
    // A null document appends nothing, not even the labels.
    if (document == null)
    {
      return;
    }

    buffer.append("Confluence ID: ").append(document.getDocumentId());

    buffer.append("\nProperties   :");
    final AoProjectdocDocumentProperty[] properties = document.getProperties();
    // A null array prints the "<no properties stored>" note, while an empty array leaves just the
    // "Properties   :" label with no rows.
    if (properties != null)
    {
      for (final AoProjectdocDocumentProperty property : properties)
      {
        buffer.append('\n');
        toString(buffer, property);
      }
    }
    else
    {
      buffer.append(" <no properties stored>");
    }
  }

  static String toString(final AoProjectdocDocumentProperty property)
  {
    final StringBuilder buffer = new StringBuilder(2048);
    toString(buffer, property);
    return buffer.toString();
  }

  static void toString(final StringBuilder buffer,
      final AoProjectdocDocumentProperty property)
  {
    // A null property leaves the buffer unchanged.
    if (property != null)
    {
      final AoProjectdocDocument document = property.getDocument();
      // Without a document this line is skipped, so the output then starts with the newline before
      // UUID.
      if (document != null)
      {
        buffer.append("Document Confluence ID         : ").append(
            document.getDocumentId());
      }
      buffer.append("\n  UUID                           : ").append(
          property.getUuid());
      buffer.append("\n  Name                           : ").append(
          property.getName());
      final String originalValue = property.getOriginalValue();
      // Blank values (null, empty or whitespace only) print as <n/a>, so a stored empty string and
      // a null look the same here.
      buffer.append("\n  Original Value                 : ").append(
          StringUtils.isNotBlank(originalValue) ? originalValue : N_A);
      final String originalNormalizedValue =
          property.getNormalizedOriginalValue();
      buffer.append("\n  Original Normalized Value      : ").append(
          StringUtils.isNotBlank(originalNormalizedValue)
              ? originalNormalizedValue : N_A);
      final String renderedValue = property.getRenderedValue();
      buffer.append("\n  Rendered Value                 : ").append(
          StringUtils.isNotBlank(renderedValue) ? renderedValue : N_A);
      final String renderedNormalizedValue =
          property.getNormalizedRenderedValue();
      buffer.append("\n  Rendered Normalized Value      : ").append(
          StringUtils.isNotBlank(renderedNormalizedValue)
              ? renderedNormalizedValue : N_A);
      final String controls = property.getControls();
      buffer.append("\n  Controls                       : ").append(
          StringUtils.isNotBlank(controls) ? controls : N_A);
      // Position, type and validity are primitives and are printed as they are, with no <n/a>
      // substitute.
      buffer.append("\n  Position                       : ").append(
          property.getPosition());
      buffer.append("\n  Type                           : ").append(
          property.getType());
      buffer.append("\n  Valid                          : ").append(
          property.isValid());
    }
  }
}
