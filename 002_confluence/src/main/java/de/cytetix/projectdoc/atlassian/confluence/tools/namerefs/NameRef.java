/*
 * Immutable value describing one projectdoc document for name resolution: its space key, doctype,
 * name, optional short name and identifier, and Confluence document id. Instances come only
 * through create, which returns null when a required field is blank. The from methods build a ref
 * from a stored AoNameRef row or from a document's properties. translateIdentifyingPropertyName
 * maps a localized label to a column constant, and getIdentifyingValue maps that constant to the
 * matching field; NameRefQuery uses this pair to pick what it compares. Equality and hash code use
 * only the document id.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.namerefs;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores references to pages to resolve references.
 */
public final class NameRef
{
  // --- members --------------------------------------------------------------

  /**
   * The key of the space of the page.
   */
  private final String spaceKey;

  /**
   * The document type.
   */
  private final String doctype;

  /**
   * The name as defined in the source document.
   */
  private final String name;

  /**
   * The short name as defined in the source document.
   */
  @Nullable
  private final String shortName;

  /**
   * The identifier as defined in the source document.
   */
  @Nullable
  private final String identifier;

  /**
   * The unique identifier of the page in Confluence.
   */
  private final long documentId;

  // --- construction ---------------------------------------------------------

  private NameRef(final String spaceKey, final String doctype,
      final String name, @Nullable final String shortName,
      @Nullable final String identifier, final long documentId)
  {
    this.spaceKey = spaceKey;
    this.doctype = doctype;
    this.name = name;
    this.shortName = shortName;
    this.identifier = identifier;
    this.documentId = documentId;
  }

  // --- factory --------------------------------------------------------------

  @Nullable
  public static NameRef create(final String spaceKey, final String doctype,
      final String name, @Nullable final String shortName,
      @Nullable final String identifier, final long documentId)
  {
    // Only the three required fields are checked. Short name and identifier may be blank or null,
    // and the document id is not validated here; AoNameRefStore skips an id of 0.
    if (!StringUtils.isBlank(spaceKey) && !StringUtils.isBlank(doctype)
        && !StringUtils.isBlank(name))
    {
      return new NameRef(spaceKey, doctype, name, shortName, identifier,
          documentId);
    }

    return null;
  }

  @Nullable
  public static NameRef from(final AoNameRef aoNameRef)
  {
    return create(aoNameRef.getSpaceKey(), aoNameRef.getDoctype(),
        aoNameRef.getName(), aoNameRef.getShortName(),
        aoNameRef.getIdentifier(), aoNameRef.getDocumentId());
  }

  @Nullable
  public static NameRef from(final ProjectdocDocument document)
  {
    // Each value is taken rendered and normalized. The property keys read here are the same
    // message keys that translateIdentifyingPropertyName resolves to labels.
    final DocumentProperty spaceKeyProperty = document
        .getProperty("projectdoc.doctype.common.spaceKey");
    final String spaceKey = DocumentProperty
        .getNormalizedRenderedValue(spaceKeyProperty);

    final String doctype = document.getDoctype();

    final DocumentProperty nameProperty = document
        .getProperty("projectdoc.doctype.common.name");
    final String name = DocumentProperty.getNormalizedRenderedValue(nameProperty);
    final DocumentProperty shortNameProperty = document
        .getProperty("projectdoc.doctype.common.shortName");
    final String shortName = DocumentProperty
        .getNormalizedRenderedValue(shortNameProperty);
    final DocumentProperty identifierProperty = document
        .getProperty("projectdoc.doctype.common.identifier");
    final String identifier = DocumentProperty
        .getNormalizedRenderedValue(identifierProperty);

    final long documentId = document.getConfluenceDocumentId();

    return create(spaceKey, doctype, name, shortName, identifier, documentId);
  }

  // --- get & set ------------------------------------------------------------

  public void update(final AoNameRef aoNameRef)
  {
    // Copies every field, the document id included, onto the row. The caller must then call save
    // on the row, as AoNameRefStore does.
    aoNameRef.setSpaceKey(spaceKey);
    aoNameRef.setDoctype(doctype);
    aoNameRef.setName(name);
    aoNameRef.setShortName(shortName);
    aoNameRef.setIdentifier(identifier);
    aoNameRef.setDocumentId(documentId);
  }

  public String getSpaceKey()
  {
    return spaceKey;
  }

  public String getDoctype()
  {
    return doctype;
  }

  public String getName()
  {
    return name;
  }

  @Nullable
  public String getShortName()
  {
    return shortName;
  }

  @Nullable
  public String getIdentifier()
  {
    return identifier;
  }

  public long getDocumentId()
  {
    return documentId;
  }

  // --- init -----------------------------------------------------------------

  public static String translateIdentifyingPropertyName(
      final I18NBean i18n, final String identifyingPropertyName)
  {
    // Each comparison is an exact, case-sensitive match against the text for the current locale. A
    // label matching none of the three returns null, and getIdentifyingValue then returns null for
    // that column.
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    if (identifyingPropertyName.equals(nameName))
    {
      return AoNameRef.COLUMN_NAME;
    }
    final String shortNameName =
        i18n.getText("projectdoc.doctype.common.shortName");
    if (identifyingPropertyName.equals(shortNameName))
    {
      return AoNameRef.COLUMN_SHORT_NAME;
    }
    final String identifierName =
        i18n.getText("projectdoc.doctype.common.identifier");
    if (identifyingPropertyName.equals(identifierName))
    {
      return AoNameRef.COLUMN_IDENTIFIER;
    }

    return null;
  }

  public String getIdentifyingValue(final String identifyingPropertyName)
  {
    // Compares with equals on the constant, so a null or unknown column name returns null instead
    // of throwing.
    if (AoNameRef.COLUMN_NAME.equals(identifyingPropertyName))
    {
      return getName();
    }
    else if (AoNameRef.COLUMN_SHORT_NAME.equals(identifyingPropertyName))
    {
      return getShortName();
    }
    else if (AoNameRef.COLUMN_IDENTIFIER.equals(identifyingPropertyName))
    {
      return getIdentifier();
    }

    return null;
  }

  // --- object basics --------------------------------------------------------

  @Override
  public String toString()
  {
    // A null identifier prints as "no identifier", while a null short name prints as null.
    return String
        .format(
            "%s: Document of type %s with name '%s' / short name '%s' / %s in %s",
            documentId, doctype, name, shortName,
            (identifier != null ? '\'' + identifier + '\'' : "no identifier"),
            spaceKey);
  }

  @Override
  public int hashCode()
  {
    // Hashes only the document id, which keeps it consistent with equals.
    return Objects.hashCode(Long.valueOf(documentId));
  }

  /**
   * Evaluates two objects for equality. This can be used to deal with algorithms
   * that temporarily allow inconsistent objects in a collection, i.e. where two
   * objects are equal for another certain attribute.
   * 
   * @param obj the other object to compare.
   * @return {@code true} if this object is equals to the other including
   *         inconsistent states wrt. equals.
   */
  public boolean isEqualTo(final Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if ((obj == null) || (getClass() != obj.getClass()))
    {
      return false;
    }

    final NameRef other = (NameRef) obj;

    // For example, two refs for document 42 with different names are equal but not isEqualTo.
    return documentId == other.documentId
        && Objects.equals(spaceKey, other.spaceKey)
        && Objects.equals(doctype, other.doctype)
        && Objects.equals(name, other.name)
        && Objects.equals(shortName, other.shortName)
        && Objects.equals(identifier, other.identifier);
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if ((obj == null) || (getClass() != obj.getClass()))
    {
      return false;
    }

    final NameRef other = (NameRef) obj;

    // Only the document id counts, so a set keeps at most one ref per document even after its name
    // changes.
    return documentId == other.documentId;
  }
}
