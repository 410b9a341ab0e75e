package de.cytetix.projectdoc.atlassian.confluence.document.diff;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Container of differences between two documents in the same macro.
 */
public class Diff implements Serializable
{
  // ********************************* Fields *********************************

  @Nullable
  private final PropertiesDocument oldDocument;
  /**
   * Never checked for null here; getNewVersion dereferences it without a guard.
   */
  private final PropertiesDocument newDocument;

  private final long documentId;

  private final String oldSpaceKey;
  private final String oldPageTitle;
  private final String oldDoctype;
  private final String oldName;

  private final String newSpaceKey;
  private final String newPageTitle;

  /**
   * Filled in the order the add methods are called; the initial capacity of 64 is only a sizing
   * hint.
   */
  private final List<Change> changes = new ArrayList<Change>(64);

  // ****************************** Initializer *******************************

  Diff(@Nullable final PropertiesDocument oldDocument, final PropertiesDocument newDocument,
      final long documentId, final String oldSpaceKey, final String oldPageTitle,
      final String oldDoctype, final String oldName, final String newSpaceKey,
      final String newPageTitle)
  {
    this.oldDocument = oldDocument;
    this.newDocument = newDocument;

    this.documentId = documentId;

    // Only the old space key is required. Every Change and every ref is built from it, so a blank
    // key fails construction with an exception instead of producing a ref like "null.Title".
    this.oldSpaceKey = Validate.notBlank(oldSpaceKey);
    this.oldPageTitle = oldPageTitle;
    this.oldDoctype = oldDoctype;
    this.oldName = oldName;
    // The new space key and title may be null, as for diffs of added or deleted documents. isMoved
    // and appendWholeDocumentRefs treat null as "not moved".
    this.newSpaceKey = newSpaceKey;
    this.newPageTitle = newPageTitle;
  }

  // ****************************** Inner Classes *****************************

  /**
   * Points to a location within the macro. This is usually generated from
   * {@link Change#getRef()} or {@link Change#getNewRef()}.
   */
  public static final class Ref
  {
    private final String spaceKey;
    private final String pageTitle;
    private final String propertyName;

    public Ref(final String spaceKey, final String pageTitle)
    {
      // A Ref without a property name addresses the whole document; toString then renders
      // "SPACE.Title" with no colon part.
      this(spaceKey, pageTitle, null);
    }

    public Ref(final String spaceKey, final String pageTitle,
        final String propertyName)
    {
      this.spaceKey = spaceKey;
      this.pageTitle = pageTitle;
      this.propertyName = propertyName;
    }

    public String getSpaceKey()
    {
      return spaceKey;
    }

    public String getPageTitle()
    {
      return pageTitle;
    }

    @Nullable
    public String getPropertyName()
    {
      return propertyName;
    }

    @Override
    public String toString()
    {
      return calcRef(spaceKey, pageTitle, propertyName);
    }
  }

  /**
   * Types of changes.
   */
  public enum ChangeType
  {
    /**
     * A property was added.
     */
    ADDED,

    /**
     * A property value was updated.
     */
    UPDATED,

    /**
     * A property was removed.
     */
    REMOVED
  };

  /**
   * Records changes between two documents.
   */
  public static final class Change implements Serializable
  {
    // ****************************** Fields *****************************

    private final ChangeType type;

    private final String propertyName;

    @Nullable
    private final String oldPropertyValue;
    @Nullable
    private final String newPropertyValue;

    private final long documentId;
    private final String oldSpaceKey;
    private final String oldPageTitle;
    private final String newSpaceKey;
    private final String newPageTitle;

    // ************************* Initializer *****************************

    private Change(final ChangeType type, final String propertyName,
        final String oldPropertyValue, final String newPropertyValue,
        final long documentId, final String oldSpaceKey,
        final String oldPageTitle, final String newSpaceKey,
        final String newPageTitle)
    {
      this.type = type;

      this.propertyName = propertyName;

      // Blank values are stored as null. An old value of "  " and a new value of null therefore
      // both report null, and toString prints null rather than quotes around whitespace.
      this.oldPropertyValue = normalizeValue(oldPropertyValue);
      this.newPropertyValue = normalizeValue(newPropertyValue);

      this.documentId = documentId;
      this.oldSpaceKey = oldSpaceKey;
      this.oldPageTitle = oldPageTitle;
      this.newSpaceKey = newSpaceKey;
      this.newPageTitle = newPageTitle;
    }

    @Nullable
    private static String normalizeValue(final String value)
    {
      // Returns null for null, empty or whitespace-only input, and the input unchanged otherwise.
      if (value != null && StringUtils.isBlank(value))
      {
        return null;
      }

      return value;
    }

    // ************************** Accessors ******************************

    public long getDocumentId()
    {
      return documentId;
    }

    public String getPropertyName()
    {
      return propertyName;
    }

    @Nullable
    public String getOldPropertyValue()
    {
      return oldPropertyValue;
    }

    @Nullable
    public String getNewPropertyValue()
    {
      return newPropertyValue;
    }

    /**
     * Returns the location within the macro of the original document.
     *
     * @return the location within the macro of the original document.
     */
    public String getRef()
    {
      return calcRef(oldSpaceKey, oldPageTitle, propertyName);
    }

    /**
     * Returns the location within the macro of the modified document.
     *
     * @return the location within the macro of the modified document.
     */
    public String getNewRef()
    {
      return calcRef(newSpaceKey, newPageTitle, propertyName);
    }

    @Override
    public String toString()
    {
      return documentId + ": Property named '" + propertyName
          + "' changed from "
          + (oldPropertyValue != null ? "'" + oldPropertyValue + "'" : "null")
          + " to "
          + (newPropertyValue != null ? "'" + newPropertyValue + "'" : "null")
          + ".";
    }

    public boolean hasOldDocument()
    {
      // Decided by documentId alone, not by an attached old document. Diffs for added or deleted
      // documents also carry a real id, so this reports true whenever the id is non-zero.
      return documentId != 0;
    }

    public ChangeType getType()
    {
      return type;
    }
  }

  // ****************************** Accessors *********************************

  /**
   * Returns the original document.
   *
   * @return the original document.
   */
  @Nullable
  public PropertiesDocument getOldDocument()
  {
    return oldDocument;
  }

  /**
   * Returns the modified document.
   *
   * @return the modified document.
   */
  public PropertiesDocument getNewDocument()
  {
    return newDocument;
  }

  /**
   * Returns the document identifier.
   *
   * @return the document identifier.
   */
  public long getDocumentId()
  {
    return documentId;
  }

  /**
   * Returns the version number of the original document.
   *
   * @return the version number of the original document.
   */
  public int getOldVersion()
  {
    if (oldDocument != null)
    {
      return oldDocument.getVersion();
    }

    // -1 marks that no original document exists, as for added or deleted documents.
    return -1;
  }

  /**
   * Returns the version number of the modified document.
   *
   * @return the version number of the modified document.
   */
  public int getNewVersion()
  {
    return newDocument.getVersion();
  }

  /**
   * Returns the document type of the original document.
   *
   * @return the document type of the original document.
   */
  public String getOldDoctype()
  {
    return oldDoctype;
  }

  /**
   * Returns the name of the original document.
   *
   * @return the name of the original document.
   */
  public String getOldName()
  {
    return oldName;
  }

  /**
   * Records that between the two documents one property changed from one value
   * to the other.
   *
   * @param propertyName the name of the property.
   * @param oldPropertyValue the rendered original value of the property.
   * @param newPropertyValue the rendered modified value of the property.
   */
  void addValueChanged(final String propertyName,
      final String oldPropertyValue, final String newPropertyValue)
  {
    final Change change = new Change(ChangeType.UPDATED, propertyName,
        oldPropertyValue, newPropertyValue, documentId, oldSpaceKey,
        oldPageTitle, newSpaceKey, newPageTitle);
    changes.add(change);
  }

  /**
   * Records that between the two documents one property was removed.
   *
   * @param propertyName the name of the property.
   * @param oldPropertyValue the rendered original value of the property.
   */
  void addPropertyRemoved(final String propertyName,
      final String oldPropertyValue)
  {
    final Change change = new Change(ChangeType.REMOVED, propertyName,
        oldPropertyValue, null, documentId, oldSpaceKey, oldPageTitle,
        newSpaceKey, newPageTitle);
    changes.add(change);
  }

  /**
   * Records that between the two documents one property was added.
   *
   * @param propertyName the name of the property.
   * @param newPropertyValue the rendered modified value of the property.
   */
  void addPropertyAdded(final String propertyName,
      final String newPropertyValue)
  {
    final Change change = new Change(ChangeType.ADDED, propertyName, null,
        newPropertyValue, documentId, oldSpaceKey, oldPageTitle, newSpaceKey,
        newPageTitle);
    changes.add(change);
  }

  /**
   * Indicates if this structure contains any differences between the original
   * and modified document.
   *
   * @return {@code true} if there are changes, {@code false} otherwise.
   */
  public boolean hasDifferences()
  {
    return !changes.isEmpty();
  }

  public List<Change> getChanges()
  {
    // Returns the live list, so callers can see and alter later additions.
    return changes;
  }

  public boolean isMoved()
  {
    // A null new title or key means the location is unknown rather than changed. For example, a
    // diff with newPageTitle null and newSpaceKey null is never moved.
    return newPageTitle != null && !Objects.equals(oldPageTitle, newPageTitle)
        || newSpaceKey != null && !Objects.equals(oldSpaceKey, newSpaceKey);
  }

  // ****************************** Ref Methods *******************************

  public static String calcRef(final String spaceKey, final String pageTitle,
      final String propertyName)
  {
    // Format is "space.title" or "space.title:property". For example, ("DOC", "Home", "Status")
    // gives "DOC.Home:Status". A blank property name drops the colon part.
    return spaceKey + '.' + pageTitle
        + (StringUtils.isNotBlank(propertyName) ? ':' + propertyName : "");
  }

  @CheckForNull
  public static Ref parseRef(final String refString)
  {
    try
    {
      // Splits at the first '.' and the last ':'. A title that itself contains '.' or ':'
      // therefore survives the round trip, as long as the space key has no '.'.
      final int delimit1 = refString.indexOf('.');
      final int delimit2 = refString.lastIndexOf(':');
      // A ':' at or before the first '.' is treated as part of the title, not as a property
      // delimiter.
      if (delimit2 > delimit1)
      {
        return new Ref(refString.substring(0, delimit1),
            refString.substring(delimit1 + 1, delimit2),
            refString.substring(delimit2 + 1));
      }
      else
      {
        // With no '.', delimit1 is -1 and substring throws. That exception, or a null input, is
        // caught below and yields null.
        return new Ref(refString.substring(0, delimit1),
            refString.substring(delimit1 + 1));
      }
    }
    catch (final RuntimeException e)
    {
      return null;
    }
  }

  public void appendWholeDocumentRefs(final StringBuilder queryBuffer)
  {
    if (oldSpaceKey != null && oldPageTitle != null)
    {
      // Each term ends in " OR", so the caller must terminate or trim the query after appending.
      queryBuffer.append(" \"").append(
          MacroUtils.antiTokenize(wholeOldDocumentRef())).append("\" OR");
    }

    // The new ref is added when the key or the title differs. A move within the same space, or
    // a move to another space keeping the title, adds both refs.
    if (newSpaceKey != null
        && newPageTitle != null
        && (!newSpaceKey.equals(oldSpaceKey)
        || !newPageTitle.equals(oldPageTitle)))
    {
      queryBuffer.append(" \"").append(
          MacroUtils.antiTokenize(wholeNewDocumentRef())).append("\" OR");
    }
  }

  public String wholeOldDocumentRef()
  {
    return calcRef(oldSpaceKey, oldPageTitle, null);
  }

  public String wholeNewDocumentRef()
  {
    return calcRef(newSpaceKey, newPageTitle, null);
  }

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder();
    buffer.append(documentId);
    for (final Change change : changes)
    {
      buffer.append("\n  ").append(change);
    }

    return buffer.toString();
  }
}
