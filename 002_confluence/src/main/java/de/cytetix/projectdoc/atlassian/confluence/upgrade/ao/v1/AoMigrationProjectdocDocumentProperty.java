/*
 * Active Objects entity view of the PD5_PROP property table, used by the version 1 upgrade to read
 * and write rows, including the nullable UK column. Each row belongs to one document and has a
 * name, a position, several unlimited-length value strings, controls, a type code and a validity
 * flag. Two static helpers build the uniqueness key. The entity form reads the owning document's
 * id and the property name and passes them to the string form, which joins them with a colon.
 */
package de.cytetix.projectdoc.atlassian.confluence.upgrade.ao.v1;

import de.cytetix.projectdoc.atlassian.confluence.persistence.AoProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.persistence.UuidEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Migration resource to upgrade to version 5.
 */
@SuppressWarnings("PMD.CommentRequired")
@Preload
@Table("PD5_PROP")
public interface AoMigrationProjectdocDocumentProperty extends UuidEntity
{
  /**
   * Column names of the table; the UK constant names the column behind getUk and setUk.
   */
  static final String COLUMN_DOCUMENT_ID = "DOCUMENT_ID";
  static final String COLUMN_NAME = "NAME";
  static final String COLUMN_UNIQUENESS_KEY = "UK";
  static final String COLUMN_POSITION = "POSITION";
  static final String COLUMN_TYPE = "TYPE";
  static final String COLUMN_VALID = "VALID";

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
   * Not marked NotNull, so this column may hold null, which is the case the upgrade task looks
   * for.
   */
  String getUk();

  void setUk(String uniquenessKey);

  @NotNull
  int getPosition();

  @NotNull
  void setPosition(int position);

  @StringLength(StringLength.UNLIMITED)
  String getOriginalValue();

  void setOriginalValue(String originalValue);

  @StringLength(StringLength.UNLIMITED)
  String getNormalizedOriginalValue();

  void setNormalizedOriginalValue(String normalizedOriginalValue);

  @StringLength(StringLength.UNLIMITED)
  String getRenderedValue();

  void setRenderedValue(String renderedValue);

  @StringLength(StringLength.UNLIMITED)
  String getNormalizedRenderedValue();

  void setNormalizedRenderedValue(String normalizedRenderedValue);

  String getControls();

  void setControls(String controls);

  int getType();

  void setType(int type);

  boolean isValid();

  void setValid(boolean valid);

  // --- uniqueness key -------------------------------------------------------

  static String createUniquenessKey(final long documentId, final String name)
  {
    // Plain string concatenation, so document id 7 and name Status give "7:Status", and a null
    // name gives "7:null".
    return documentId + ":" + name;
  }

  static String createUniquenessKey(
      final AoMigrationProjectdocDocumentProperty property)
  {
    // The document must be set, because its id is read directly from the returned reference.
    return createUniquenessKey(property.getDocument().getDocumentId(),
        property.getName());
  }
}
