package de.cytetix.projectdoc.extension.webapi.rest.docs;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.DocumentContent;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

import java.util.Date;

/**
 * Provides the properties document to an item instance.
 */
public class ContentAttachedPropertiesDocument {
  // --- members --------------------------------------------------------------

  private final I18NBean i18n;
  /**
   * Every accessor below delegates to this document; the wrapper holds no state of its own besides
   * the i18n bean and contents.
   */
  private final PropertiesDocument document;
  private final DocumentContent contents;

  // --- construction ---------------------------------------------------------

  /**
   * @param i18n the bean to resolve localized property names.
   * @param document the document that stores all the properties.
   * @param contents the contents provided by the document.
   */
  public ContentAttachedPropertiesDocument(final I18NBean i18n,
      final PropertiesDocument document, final DocumentContent contents) {
    this.i18n = i18n;
    this.document = document;
    this.contents = contents;
  }

  // --- get&set --------------------------------------------------------------

  /**
   * Returns the document that stores all the properties.
   *
   * @return the document that stores all the properties.
   */
  public PropertiesDocument getDocument() {
    return document;
  }

  /**
   * Returns the contents provided by the document.
   *
   * @return the contents provided by the document.
   */
  public DocumentContent getContents() {
    return contents;
  }

  /**
   * Returns the document property for the given name or <code>null</code> if
   * there is no such property.
   *
   * @param propertyName the name of the property to return an instance for.
   * @return the document for the given name or <code>null</code> if there is no
   *         such property.
   */
  public DocumentProperty getProperty(final String propertyName) {
    return document.getProperty(propertyName);
  }

  /**
   * Returns the space key of the document page.
   *
   * @return the space key of the document page.
   */
  public String getSpaceKey() {
    return document.getSpaceKey();
  }

  /**
   * Returns the display title of the document.
   *
   * @return the display title of the document.
   */
  public String getDisplayTitle() {
    return document.getDisplayTitle();
  }

  /**
   * Returns the last modification date of the document.
   *
   * @return the last modification date of the document.
   */
  public Date getLastModificationDate() {
    return document.getLastModificationDate();
  }

  /**
   * Returns the revision tag of the underlying document.
   *
   * @return the revision tag of this document revision.
   */
  public String getRevisionTag() {
    // Reads the tag from the underlying Confluence document rather than from the properties
    // document itself.
    return document.getConfluenceDocument().getRevisionTag();
  }

  public long getDocumentId() {
    return document.getDocumentId();
  }

  /**
   * Returns the document as a projectdoc document.
   *
   * @return the document as a projectdoc document.
   */
  public ProjectdocDocument getProjectdocDocument() {
    return document.getProjectdocDocument();
  }

  /**
   * Returns the URL to the given document. This is the fully qualified URL, if
   * possible.
   *
   * @param i18n the bean to resolve localized property names.
   * @param propertiesDocument the document to retrieve the fully qualified URL
   *          for.
   *
   * @return the fully qualified URL to access the given document.
   */
  public static String calcDocumentUrl(final I18NBean i18n,
      final PropertiesDocument propertiesDocument) {
    // Lookup order is tiny URL, then absolute URL, then the URL path; the first property present
    // wins even if its value is empty.
    DocumentProperty documentProperty = propertiesDocument.getProperty(
        PropertyName.createNormalizedPropertyName(i18n.getText("projectdoc.doctype.common.tinyUrl")));
    if (documentProperty == null) {
      documentProperty = propertiesDocument.getProperty(
          PropertyName.createNormalizedPropertyName(i18n.getText("projectdoc.doctype.common.absoluteUrl")));
      if (documentProperty == null) {
        // Fallback when neither URL property exists; this is a path, not a fully qualified URL.
        return propertiesDocument.getUrlPath();
      }
    }
    // Reached only with a non-null property, either the tiny URL or the absolute URL one.
    return documentProperty.getNormalizedOriginalValue();
  }

  /**
   * Returns the fully qualified URL of the document or the URL path if the base
   * URL is not set.
   *
   * @return the fully qualified URL to the document page or the URL path if the
   *         base URL is not set.
   */
  public String getUrl() {
    // Uses the i18n bean given at construction, so the property names follow that bean's locale.
    return calcDocumentUrl(i18n, document);
  }
}
