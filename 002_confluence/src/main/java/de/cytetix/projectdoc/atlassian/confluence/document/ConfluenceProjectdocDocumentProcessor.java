package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

/**
 * Access a document fetched from the storage. The document is not parsed during
 * fetching, but upon requesting the document details by this provider.
 */
public interface ConfluenceProjectdocDocumentProcessor
{
  /**
   * Returns the id of the document analyzed.
   *
   * @return the id of the document analyzed.
   */
  long getDocumentId();

  /**
   * Returns the version of the processed document.
   *
   * @return the version or <code>0</code> if the version is not known.
   */
  int getDocumentVersion();

  /**
   * @see {@link ConfluenceDocument#getDisplayTitle()}
   */
  String getDisplayTitle();

  /**
   * Returns the document for this processor.
   *
   * @return a reference to the document processed by this processor. Never
   * <code>null</code>.
   */
  ConfluenceDocument getDocument();

  /**
   * Indicates if this is a <em>draft</em> version. That is, the document is to
   * be viewed by people with edit rights.
   *
   * @return <code>true</code> if and only if this is a draft page.
   * @see com.atlassian.confluence.core.ContentEntityObject#STATUS_DRAFT
   */
  boolean isDraft();

  /**
   * Indicates if this is a <em>preview</em> version. That is, the document is
   * evaluated as part of a preview.
   *
   * @return <code>true</code> if and only if this is a preview page.
   */
  boolean isPreview();

  /**
   * @see {@link ConfluenceDocument#getSpaceKey()}
   */
  String getSpaceKey();

  /**
   * Indicates if this is a <em>temporary document</em>.
   * <p>
   * If <code>true</code>, the document processed should not be put into a
   * persistent cache.
   * </p>
   */
  boolean isTemporary();

  /**
   * Returns null when the content cannot be read, the page is not a projectdoc document, or
   * parsing fails; the tracker receives the extracted properties.
   */
  ProjectdocDocument parse(PropertyTracker tracker,
      ConversionContext conversionContext);

  /**
   * Same as the ConversionContext variant but takes a prepared load context, whose base context is
   * used to re-render properties.
   */
  ProjectdocDocument parse(PropertyTracker tracker,
      PropertiesLoadContext loadContext);

}
