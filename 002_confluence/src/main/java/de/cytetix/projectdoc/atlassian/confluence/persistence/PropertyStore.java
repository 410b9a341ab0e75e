/*
 * Persists named properties of documents as ActiveObjects rows, looked up by document ID and
 * property name. Creation inserts a row with the required columns and a uniqueness key built from
 * the document ID and name, then fills only the non-blank value fields and saves. Updating looks
 * the row up by document ID and name and falls back to creation when none exists. Lookup treats
 * more than one match as an error, while removal deletes every match. Listing returns all rows of
 * a document ordered by position.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;

import de.cytetix.projectdoc.atlassian.confluence.tools.persistence.UuidEntity;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores and retrieves persistent properties.
 */
class PropertyStore {
  // --- members --------------------------------------------------------------

  /**
   * The logger to use.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger("de.cytetix.projectdoc.Persistence");

  /**
   * The active objects service.
   */
  private final ActiveObjects ao;

  // --- constructors ---------------------------------------------------------

  /**
   * Initialize the store.
   * 
   * @param ao
   *          the active objects service to use.
   */
  PropertyStore(final ActiveObjects ao) {
    this.ao = ao;
  }

  // --- business -------------------------------------------------------------

  AoProjectdocDocumentProperty createAoProperty(
      final AoProjectdocDocument aoDocument, final String name,
      final String originalValue, final String originalNormalizedValue,
      final String renderedValue, final String renderedNormalizedValue,
      final String controls, final int position, final int type,
      final boolean valid) {
    // The private overload inserts the row with the required columns only. The optional text
    // fields are set afterwards, and blank values (null, empty or whitespace) are skipped, so
    // those columns stay unset.
    final AoProjectdocDocumentProperty aoProperty = createAoProperty(aoDocument,
        name, position, type, valid);

    if (StringUtils.isNotBlank(originalValue)) {
      aoProperty.setOriginalValue(originalValue);
    }
    if (StringUtils.isNotBlank(originalNormalizedValue)) {
      aoProperty.setNormalizedOriginalValue(originalNormalizedValue);
    }
    if (StringUtils.isNotBlank(renderedValue)) {
      aoProperty.setRenderedValue(renderedValue);
    }
    if (StringUtils.isNotBlank(renderedNormalizedValue)) {
      aoProperty.setNormalizedRenderedValue(renderedNormalizedValue);
    }
    if (StringUtils.isNotBlank(controls)) {
      aoProperty.setControls(controls);
    }
    // The save is needed to store the optional fields set above; without it only the columns given
    // at creation would persist.
    aoProperty.save();

    if (LOG.isDebugEnabled()) {
      LOG.debug("Property stored:\n{}", AoUtils.toString(aoProperty));
    }

    return aoProperty;
  }

  private AoProjectdocDocumentProperty createAoProperty(
      final AoProjectdocDocument aoDocument, final String name,
      final int position, final int type, final boolean valid) {
    // The key combines the document ID and the name, so two properties with the same name on one
    // document get the same key.
    final Object uniquenessKey = AoProjectdocDocumentProperty
        .createUniquenessKey(aoDocument.getDocumentId(), name);

    // The generated UUID parameter and the document reference are passed with the other required
    // columns in one create call, so the returned entity already carries its identity.
    final AoProjectdocDocumentProperty aoProperty = ao
        .create(AoProjectdocDocumentProperty.class, UuidEntity.createDbParam(),
            new DBParam("DOCUMENT_ID", aoDocument), new DBParam("NAME", name),
            new DBParam("UK", uniquenessKey), new DBParam("POSITION", position),
            new DBParam("TYPE", type), new DBParam("VALID", valid));

    return aoProperty;
  }

  AoProjectdocDocumentProperty[] getProperties(final long documentId) {
    // The rows are ordered by POSITION so callers receive properties in document order. A document
    // without properties yields an empty array.
    final AoProjectdocDocumentProperty[] aoProperties = ao.find(
        AoProjectdocDocumentProperty.class,
        Query
            .select()
            .where("DOCUMENT_ID = ?", documentId)
            .order("POSITION"));

    return aoProperties;
  }

  public void updateAoProperty(final AoProjectdocDocument aoDocument,
      final String propertyName, final String originalValue,
      final String normalizedOriginalValue, final String renderedValue,
      final String normalizedRenderedValue, final String controls,
      final int position, final int type, final boolean valid) {
    // Unlike the create path, this path writes every value, including null or blank ones, so an
    // existing value is overwritten by an empty one.
    final AoProjectdocDocumentProperty aoProperty = getProperty(
        aoDocument.getDocumentId(), propertyName);

    if (null != aoProperty) {
      aoProperty.setOriginalValue(originalValue);
      aoProperty.setNormalizedOriginalValue(normalizedOriginalValue);
      aoProperty.setRenderedValue(renderedValue);
      aoProperty.setNormalizedRenderedValue(normalizedRenderedValue);
      aoProperty.setControls(controls);
      aoProperty.setPosition(position);
      aoProperty.setType(type);
      aoProperty.setValid(valid);
      aoProperty.save();
    } else {
      // No row exists for this name yet, so a new one is created, and there blank values are left
      // unset.
      createAoProperty(aoDocument, propertyName, originalValue,
          normalizedOriginalValue, renderedValue, normalizedRenderedValue,
          controls, position, type, valid);
    }
  }

  public AoProjectdocDocumentProperty getProperty(final long documentId,
      final String name) {
    final AoProjectdocDocumentProperty[] aoProperties = ao.find(
        AoProjectdocDocumentProperty.class,
        Query
            .select()
            .where("DOCUMENT_ID = ?  AND NAME = ?", documentId, name));

    // Each outcome has its own result. For example, two rows named "status" for document 42 are
    // both logged and raise an IllegalStateException rather than one being picked.
    switch (aoProperties.length) {
    case 0:
      return null;
    case 1:
      return aoProperties[0];
    default:
      final String message = "Found " + aoProperties.length
          + " properties named '" + name + "' for document with ID="
          + documentId;
      // The detailed dump of each matching row is built only when error logging is enabled, while
      // the exception carries just the short message.
      if (LOG.isErrorEnabled()) {
        final StringBuilder buffer = new StringBuilder(512);
        buffer.append(message);
        for (final AoProjectdocDocumentProperty aoProperty : aoProperties) {
          buffer.append("\n----\n");
          AoUtils.toString(buffer, aoProperty);
          buffer.append("\n----");
        }
        LOG.error(buffer.toString());
      }
      throw new IllegalStateException(message);
    }
  }

  public void removeAoProperty(final long documentId, final String name) {
    final AoProjectdocDocumentProperty[] aoProperties = ao.find(
        AoProjectdocDocumentProperty.class,
        Query
            .select()
            .where("DOCUMENT_ID = ?  AND NAME = ?", documentId, name));

    // Zero matches is a no-op, so removing an absent property does not fail.
    switch (aoProperties.length) {
    case 0:
      break;
    case 1:
      remove(aoProperties[0]);
      break;
    default:
      if (LOG.isWarnEnabled()) {
        LOG.warn(
            "Found {} properties named '{}' for document with ID={} for deletion. The"
                + " issue is resolved by deleting all properties.",
            aoProperties.length, name, documentId);
      }
      // Duplicates are resolved by deleting all of them, whereas getProperty throws on the same
      // condition.
      for (final AoProjectdocDocumentProperty aoProperty : aoProperties) {
        remove(aoProperty);
      }
    }
  }

  void remove(final AoProjectdocDocumentProperty aoProperty) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Deleting property:\n{}", AoUtils.toString(aoProperty));
    }

    // delete takes an array of entities, so the single property is wrapped in a one-element array.
    ao.delete(new RawEntity[] {aoProperty});
    if (LOG.isDebugEnabled()) {
      LOG.debug("Property {} deleted.", aoProperty.getUuid());
    }
  }
}
