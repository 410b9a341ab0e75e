package de.cytetix.projectdoc.atlassian.confluence.tools.query.result;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A derivative from <code>ProjectdocDocument</code> that is created on the
 * fly to insert new documents on demand.
 */
public class RemappedProjectdocDocument extends ProjectdocDocument
{
  /** A serial version UID. */
  private static final long serialVersionUID = 1L;

  /**
   * Prefix to the projectdoc index entries in the HTML that write projectdoc
   * entries to the index.
   */
  public static final String PROJECTDOC_INDEX_PREFIX =
      "projectdoc_index__";

  /**
   * Initializes this instance.
   *
   * @param confluenceDocumentId
   *          the unique identifier of the Confluence page this documents come
   *          from.
   */
  public RemappedProjectdocDocument(final long confluenceDocumentId)
  {
    super(confluenceDocumentId);
  }

  /*
   * Document Information
   */

  /**
   * Determines if the document has the marker indicating this is a document
   * that was synthesized from a <code>projectdoc</code> document to insert a
   * new document on demand.
   *
   * @param doc
   *          the document to look at.
   * @return the value of the document property
   *         <code>de.cytetix.projectdoc.document.is-short-reference</code>.
   */
  public static boolean isShortReferenceDocument(final PropertiesDocument doc)
  {
    // The property name is looked up literally; any value other than the normalized string "true"
    // counts as false, as does a missing property.
    final DocumentProperty isArtificialProperty =
        doc.getProperty("de.cytetix.projectdoc.document.is-short-reference");
    final boolean isArtificial =
        isArtificialProperty != null
            && "true".equals(isArtificialProperty.getNormalizedOriginalValue());
    return isArtificial;
  }

  /*
   * Utility methods.
   */

  /**
   * Creates an HTML id for the new document.
   *
   * @param name
   *          the name of the new document.
   * @param isArtificialDocument
   *          {@code true} if this is an artifical document,
   *          {@code false} otherwise.
   * @return the HTML id for the new document.
   */
  public static String createIndexId(final String name,
      final boolean isArtificialDocument)
  {
    // A blank name skips the digit check, so no charAt on an empty string is attempted.
    final boolean firstCharacterIsANumber =
        StringUtils.isNotBlank(name) && Character.isDigit(name.charAt(0));
    // Names starting with a digit get "id-" inserted, e.g. "3d" becomes "projectdoc_index__id-3d",
    // so the id does not start with a digit after the prefix.
    final String prefix = PROJECTDOC_INDEX_PREFIX
        + (firstCharacterIsANumber ? "id-" : "") + name;
    // Artificial documents get a "__short" suffix so their id differs from the id of the full-name
    // entry with the same name.
    return isArtificialDocument
        ? EncodingUtils.normalizeHtmlElementId(prefix + "__short")
        : EncodingUtils.normalizeHtmlElementId(prefix);
  }
}
