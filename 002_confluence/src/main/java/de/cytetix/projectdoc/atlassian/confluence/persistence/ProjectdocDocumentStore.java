package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceProjectdocDocumentProcessor;
import de.cytetix.projectdoc.atlassian.confluence.document.ParseException;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Persistence layer behind the document service; unlike the service, every call takes the service
 * to reach the Confluence managers.
 */
public interface ProjectdocDocumentStore
{
  // ******************************** Methods *********************************

  /**
   * Creates a new projectdoc document from a Confluence document and stores it
   * in the persistence layer.
   * 
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param documentService
   *          the service to retrieve Confluence infrastructure components like
   *          user management or page management.
   * @param parser
   *          the parser for the document. This parser determines the parsing of
   *          the wiki markup.
   * @param conversionContext
   *          the context the page is rendered in.
   * 
   * @return the document wrapping the tree of documents (parsed out sections).
   * @throws ParseException
   *           if the page cannot be parsed
   * @throws PersistenceException
   *           if something on the persistence level goes wrong
   */
  @Nullable
  ProjectdocDocument replaceDocument(final SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      final ConfluenceProjectdocDocumentProcessor parser,
      final ConversionContext conversionContext) throws ParseException,
      PersistenceException;

  /**
   * May return null; parses through the given processor and updates the stored document instead of
   * replacing it.
   */
  @Nullable
  ProjectdocDocument updateDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceProjectdocDocumentProcessor parser,
      final ConversionContext conversionContext) throws ParseException,
      PersistenceException;

  /**
   * Replaces the stored document for the given page, parsed in the given context.
   */
  @Nullable
  ProjectdocDocument replaceDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService, final Page page,
      final ConversionContext conversionContext) throws ParseException,
      PersistenceException;

  /**
   * Updates the given page. To make sure the page is translated into its
   * projectdoc document.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param page
   *          the page to treat as the original for the new document.
   * 
   * @return the document loaded from the persistence layer associated to the
   *         given page.
   * 
   * @throws ParseException
   *           if the page cannot be parsed
   * @throws PersistenceException
   *           if something on the persistence level goes wrong
   */
  @Nullable
  ProjectdocDocument updateDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService, final Page page,
      final ConversionContext conversionContext) throws ParseException,
      PersistenceException;

  /**
   * Writes the data of an already parsed properties document without parsing again; it may return
   * null.
   */
  @Nullable
  ProjectdocDocument updateDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PropertiesDocument document);

  // --- diff -----------------------------------------------------------------

  void updateChanges(Diff diff);

  // --- delete ---------------------------------------------------------------

  /**
   * Deletes the document associated to the given id. This does <strong>not</strong> delete 
   * the child documents.
   * 
   * @param documentId
   *          the id of the document to delete
   * 
   * @return {@code true} if a document with the given id was found and
   *         successfully deleted, {@code false} otherwise.
   * 
   * @throws PersistenceException
   *           if something on the persistence level goes wrong
   */
  boolean deleteDocument(final long documentId);

  // --- retrieve -------------------------------------------------------------

  /**
   * Retrieves a projectdoc document for the confluence document.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param documentService
   *          the service to retrieve Confluence infrastructure components like
   *          user management or page management.
   * @param confluenceDocument
   *          the confluence document to find the projectdoc documents for. The
   *          id of the projectdoc document is expected to be the same.
   * @param loadContext
   *          the context with the properties of the document.
   * 
   * @return the projectdoc document or {@code null} if none could be found.
   * @throws PersistenceException
   *           if something on the persistence level goes wrong
   * @throws NotUniqueException
   *           if parsing the document results in a non-unique error. This might
   *           indicate other errors with the system.
   */
  @Nullable
  ProjectdocDocument getUncachedDocumentFor(
      SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      ConfluenceDocument confluenceDocument, PropertiesLoadContext loadContext)
      throws PersistenceException, NotUniqueException;

  /**
   * Checks the cache first; unlike getUncachedDocumentFor it declares no checked persistence
   * exceptions.
   */
  @Nullable
  ProjectdocDocument getCachedDocumentFor(SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      ConfluenceDocument confluenceDocument, PropertiesLoadContext loadContext);

  /**
   * Retrieves a projectdoc document for the confluence document.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param documentService
   *          the service to retrieve Confluence infrastructure components like
   *          user management or page management.
   * @param confluenceDocument
   *          the confluence document to find the projectdoc documents for. The
   *          id of the projectdoc document is expected to be the same.
   * @param loadContext
   *          the context with the properties of the document.
   * 
   * @return the projectdoc document or {@code null} if none could be found.
   * @throws PersistenceException
   *           if something on the persistence level goes wrong
   */
  @Nullable
  ProjectdocDocument readUncachedDocument(SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      ConfluenceDocument confluenceDocument, PropertiesLoadContext loadContext)
      throws PersistenceException;

  /**
   * Rewrites the document even when it is current; may return null.
   */
  @Nullable
  ProjectdocDocument forceRewriteDocument(SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      ConfluenceDocument confluenceDocument,
      ConversionContext conversionContext) throws PersistenceException;

  /**
   * True only when the page has the projectdoc document type and a stored document exists.
   */
  boolean hasProjectdocDocument(SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      ConfluenceDocument confluenceDocument) throws PersistenceException;

  // --- display --------------------------------------------------------------

  /**
   * Does <strong>not</strong> load the entities from AO.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param documentService
   *          the service to retrieve Confluence infrastructure components like
   *          user management or page management.
   * @param loadContext
   *          the context of the current page.
   * @param pages
   *          the pages to retrieve the documents for.
   * @return a properties document instance representing the functional data of
   *         the given page.
   */
  List<PropertiesDocument> getCachedDocuments(
      SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      PropertiesLoadContext loadContext, final Iterable<Page> pages);

  /**
   * Fills the cache for the given pages ahead of time so that later reads are served from it.
   */
  void loadDocumentsToCache(final SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      PropertiesLoadContext loadContext, final Iterable<Page> pages);

  // --- invalidate -----------------------------------------------------------

  void clearTables();

  /**
   * Marks the stored document invalid. The versionId is -1 or 0 when the page version is unknown,
   * and forceNoRewrite suppresses the rewrite.
   */
  void invalidate(final int versionId, final boolean forceNoRewrite,
      final SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService, ProjectdocDocument document,
      ConfluenceDocument confluenceDocument, PropertiesLoadContext loadContext);

  /**
   * Valid marker and version must both match.
   */
  boolean isValidAndCurrent(final long documentId, final int versionId);

  /**
   * Compares only the stored version with versionId.
   */
  boolean isCurrent(final long documentId, final int versionId);

  /**
   * Reports which of the AO documents needed for the page are present at the given version.
   */
  DocumentPersistenceStatus fetchPersistenceStatus(long documentId,
      int versionId);

  /**
   * Writes the given stored document again in the given context; nothing is returned.
   */
  void rewriteDocument(SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      final ProjectdocDocument document,
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext);
}
