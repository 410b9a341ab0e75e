package de.cytetix.projectdoc.atlassian.confluence.persistence;

import de.cytetix.projectdoc.atlassian.confluence.tools.persistence.UuidEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * The properties of a single document stored by Active Objects.
 */
@Preload
@Table("PD5_PROP")
public interface AoProjectdocDocumentProperty extends UuidEntity
{
  /**
   * Column names for raw query strings such as "DOCUMENT_ID = ?"; they must match the columns the
   * entity accessors map to.
   */
  String COLUMN_DOCUMENT_ID = "DOCUMENT_ID";

  String COLUMN_NAME = "NAME";

  String COLUMN_NORMALIZED_ORIGINAL_VALUE = "NORMALIZED_ORIGINAL_VALUE";

  /**
   * This column will contain a key that is typically created from the document
   * identifier and the property name using the typical concatenation
   * {@code $documentID}:{@code $propertyName}.
   * 
   * @see AoProjectdocDocumentProperty#createUniquenessKey(long, String)
   * @see AoProjectdocDocumentProperty#createUniquenessKey(AoProjectdocDocumentProperty)
   */
  String COLUMN_UNIQUENESS_KEY = "UK";

  String COLUMN_POSITION = "POSITION";

  String COLUMN_TYPE = "TYPE";

  String COLUMN_VALID = "VALID";

  @NotNull
  AoProjectdocDocument getDocument();

  @NotNull
  void setDocument(AoProjectdocDocument document);

  @NotNull
  @Indexed
  String getName();

  @NotNull
  @Indexed
  void setName(String name);

  /**
   * Returns the value of the column holding a key that is created using
   * {@link #createUniquenessKey(long, String)} from the document identifier and
   * the property name.
   * 
   * @return the value of the column holding a key that is created using
   *         {@link #createUniquenessKey(long, String)} from the document
   *         identifier and the property name.
   */
  @NotNull
  @Unique
  String getUk();

  /**
   * Sets the value of the column holding a key that is created using
   * {@link #createUniquenessKey(long, String)} from the document identifier and
   * the property name.
   * 
   * @param uk the key created from the document identifier and property name.
   */
  @NotNull
  @Unique
  void setUk(String uk);

  @NotNull
  int getPosition();

  @NotNull
  void setPosition(int position);

  /**
   * Values have unlimited length so that long page content is not cut off; the controls column
   * below keeps the default length.
   */
  @StringLength(StringLength.UNLIMITED)
  String getOriginalValue();

  void setOriginalValue(String value);

  @StringLength(StringLength.UNLIMITED)
  String getNormalizedOriginalValue();

  void setNormalizedOriginalValue(String value);

  @StringLength(StringLength.UNLIMITED)
  String getRenderedValue();

  void setRenderedValue(String value);

  @StringLength(StringLength.UNLIMITED)
  String getNormalizedRenderedValue();

  void setNormalizedRenderedValue(String value);

  /**
   * The controls in their string form, as produced by PropertyControls.getControlsAsString().
   */
  String getControls();

  void setControls(String controlsAsString);

  /**
   * Numeric value of a DocumentPropertyValueType.
   */
  int getType();

  void setType(int type);

  /**
   * False if the original value could not be parsed into its type.
   */
  boolean isValid();

  void setValid(boolean value);

  /**
   * Creates a key that can be used as uniqueness key for
   * {@link AoProjectdocDocumentProperty} entries.
   * 
   * @param documentId a document identifier.
   * @param propName a property name within the document.
   * @return the key that is composed by the document identifier and the
   *         property name.
   */
  static String createUniquenessKey(final long documentId,
      final String propName)
  {
    // For example, document 42 and property "Name" give "42:Name". A colon inside a property name
    // is not escaped, so keys stay unique only if the document identifier never contains one.
    return documentId + ":" + propName;
  }

  /**
   * Creates a key that can be used as uniqueness key for
   * {@link AoProjectdocDocumentProperty} entries.
   * 
   * @param property the active objects property for which the key is computed.
   * @return the uniqueness key stored in the database for the given property.
   */
  static String createUniquenessKey(final AoProjectdocDocumentProperty property)
  {
    // Requires the property to have a document set, otherwise getDocument() yields nothing to read
    // the identifier from.
    return createUniquenessKey(property.getDocument().getDocumentId(),
        property.getName());
  }
}
