package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.home.DoctypeHomepageService;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceProjectdocDocumentParser;
import de.cytetix.projectdoc.atlassian.confluence.document.ParseException;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRef;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefQuery;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacerCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.DeepLinkRendererFactory;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Central access point to the Confluence managers and to the stored projectdoc documents; every
 * method runs in a transaction.
 */
@Transactional
public interface ProjectdocDocumentService extends DeepLinkRendererFactory
{
  // ******************************** Methods *********************************

  SpaceManager getSpaceManager();

  PageManager getPageManager();

  AttachmentManager getAttachmentManager();

  ContentPropertyManager getContentPropertyManager();

  ProjectdocMarkerSupport getMarkerSupport();

  DoctypeHomepageService getDoctypeHomepageService();

  /**
   * Returns a creator for Confluence documents instead of one document; it is a factory call, not
   * a getter.
   */
  ConfluenceDocumentService createConfluenceDocumentCreator();

  /**
   * The creator depends on the space configuration, so it is built for the given admin center.
   */
  TemplatePlaceholderReplacerCreator createTemplatePlaceholderReplacerCreator(
      final SpaceAdminCenter spaceAdminCenter);

  /**
   * Wraps the page being rendered in the given context.
   */
  ConfluenceDocument createConfluenceDocument(
      final ConversionContext conversionContext);

  ProjectdocUser getUser();

  // --- store ----------------------------------------------------------------

  /**
   * Creates a new projectdoc document from a Confluence document and stores it
   * in the persistence layer.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param parser
   *          the parser for the document. This parser determines the parsing of
   *          the wiki markup.
   * @param conversionContext
   *          the context the page is rendered in.
   * @return the document wrapping the tree of documents (parsed out sections).
   * @throws ParseException
   *           if the page cannot be parsed
   * @throws PersistenceException
   *           if something on the persistence level goes wrong
   */
  @Nullable
  ProjectdocDocument replaceDocument(final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceProjectdocDocumentParser parser,
      final ConversionContext conversionContext) throws ParseException,
      PersistenceException;

  /**
   * May return null, like every other store method marked nullable; callers must check the result.
   */
  @Nullable
  ProjectdocDocument updateDocument(final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceProjectdocDocumentParser parser,
      final ConversionContext conversionContext) throws ParseException,
      PersistenceException;

  /**
   * Same as the parser overload, but takes the page directly.
   */
  @Nullable
  ProjectdocDocument replaceDocument(final SpaceAdminCenter spaceAdminCenter,
      final Page page, final ConversionContext conversionContext)
      throws ParseException, PersistenceException;

  /**
   * Unlike replaceDocument, this also replaces the stored property entities of the page.
   */
  @Nullable
  ProjectdocDocument replaceDocumentAndPropertyEntities(
      final SpaceAdminCenter spaceAdminCenter, final Page page,
      final ConversionContext conversionContext) throws ParseException,
      PersistenceException;

  /**
   * The given document is used and only the references are replaced.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param page
   *          the page to replace the stored document by.
   * @param document
   *          the document for which the references are replaced.
   * @return the document with replaced references.
   * @throws ParseException
   *           if the page cannot be parsed
   * @throws PersistenceException
   *           if something on the persistence level goes wrong
   */
  @Nullable
  ProjectdocDocument replaceDocumentReferences(
      final SpaceAdminCenter spaceAdminCenter, final Page page,
      final ProjectdocDocument document) throws ParseException,
      PersistenceException;

  /**
   * May return null when no document results; the refresh runs against the given rendering
   * context.
   */
  @Nullable
  ProjectdocDocument refreshDocument(final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext) throws ParseException,
      PersistenceException;

  /**
   * Reads the document from AO and writes it de facto anew. It is stored as
   * such and then returned.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param confluenceDocument
   *          the document wrapping the revision id which actually is expected
   *          to exist in AO.
   * @param conversionContext
   *          the context to render the content against.
   * 
   * @return the document, hopefully the same version as read.
   */
  @Nullable
  ProjectdocDocument rewriteDocument(final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument,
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
   * @return the document loaded from the persistence layer associated to the
   *         given page.
   * @throws ParseException
   *           if the page cannot be parsed
   * @throws PersistenceException
   *           if something on the persistence level goes wrong
   */
  @Nullable
  ProjectdocDocument updateDocument(final SpaceAdminCenter spaceAdminCenter,
      final Page page, final ConversionContext conversionContext)
      throws ParseException, PersistenceException;

  // --- delete ---------------------------------------------------------------

  /**
   * Deletes the document along with all associated child documents with the
   * given confluence document id.
   * 
   * @param documentId
   *          the ID of the confluence document.
   * @return {@code true} if the document was deleted successfully,
   *         {@code false} otherwise.
   * 
   * @throws PersistenceException
   *           if something on the persistence level goes wrong
   */
  boolean deleteDocument(final long documentId);

  // --- load -----------------------------------------------------------------

  /**
   * Retrieves a projectdoc document for the confluence document.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param confluenceDocument
   *          the confluence document to find the projectdoc documents for. The
   *          id of the projectdoc document is expected to be the same.
   * @param loadContext
   *          the context with the properties of the document.
   * 
   * @return the projectdoc document or {@code null} if none could be found.
   * @throws PersistenceException
   *           if something on the persistence level goes wrong
   * 
   * @throws NotUniqueException
   *           if parsing the document results in a non-unique error. This might
   *           indicate other errors with the system.
   */
  @Nullable
  ProjectdocDocument getDocumentFor(final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) throws PersistenceException,
      NotUniqueException;

  /**
   * Retrieves a projectdoc document for the confluence document or parses the
   * page if no document could be retrieved.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param confluenceDocument
   *          the confluence document to find the projectdoc documents for. The
   *          id of the projectdoc document is expected to be the same.
   * @param conversionContext
   *          the conversionContext for the page if a parse is necessary.
   * 
   * @return the projectdoc document or {@code null} if none could be found.
   * @throws PersistenceException
   *           if something on the persistence level goes wrong
   */
  @Nullable
  ProjectdocDocument getDocumentFor(final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext) throws PersistenceException;

  /**
   * Retrieves a projectdoc document for the confluence document without cache
   * access.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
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
  ProjectdocDocument getUncachedDocumentFor(
      final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) throws PersistenceException;

  /**
   * Reads a document from AO.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param confluenceDocument
   *          the confluence document to find the projectdoc documents for. The
   *          id of the projectdoc document is expected to be the same.
   * @param conversionContext
   *          the conversionContext for the page.
   * @return the document or {@code null} if none could be found
   */
  ProjectdocDocument getUncachedDocumentFor(
      final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext);

  /**
   * Reads a document from AO and resolves all child document levels
   * recursively.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param confluenceDocument
   *          the confluence document to find the projectdoc documents for. The
   *          id of the projectdoc document is expected to be the same.
   * @param conversionContext
   *          the conversionContext for the page.
   * @return the document or {@code null} if none could be found
   */
  ProjectdocDocument readUncachedDocumentFully(
      SpaceAdminCenter spaceAdminCenter,
      ConfluenceDocument confluenceDocument,
      ConversionContext conversionContext);

  /**
   * Checks if the Confluence document with the given ID as ceo ID has the
   * associated document type. If so, a document is present in the persistence
   * layer stored and associated with the ceo.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param confluenceDocument
   *          the document of the page to check.
   * 
   * @return {@code true} if the page has the document type set to projectdoc
   *         and there is a projectdoc document for the ceo,
   *         {@code false otherwise}.
   * 
   * @throws PersistenceException
   *           if something on the persistence level goes wrong
   */
  boolean hasProjectdocDocument(final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument) throws PersistenceException;

  /**
   * Writes the new property entities to the AO denoted by the given document.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param document
   *          the properties document from which the property entities are to be
   *          updated.
   */
  void updateDocument(final SpaceAdminCenter spaceAdminCenter,
      final PropertiesDocument document);

  /**
   * Gives access to the doctype templates used when documents are typed.
   */
  ProjectdocDoctypeService getProjectdocDoctypeService();

  // --- display --------------------------------------------------------------

  /**
   * Does <strong>not</strong> load the entities from AO.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param loadContext
   *          the context of the current page.
   * @param pages
   *          the pages to retrieve the documents for.
   * @return a properties document instance representing the functional data of
   *         the given page.
   */
  List<PropertiesDocument> getDocuments(SpaceAdminCenter spaceAdminCenter,
      PropertiesLoadContext loadContext, final Iterable<Page> pages);

  // --- cache ----------------------------------------------------------------

  void loadDocumentsToCache(final SpaceAdminCenter spaceAdminCenter,
      final PropertiesLoadContext loadContext, final Iterable<Page> pages);

  // --- names ----------------------------------------------------------------

  /**
   * Replaces all name references of the name block started in the markup with
   * the new value of the associated value from the returned tuple. If no tuple
   * can be found, then the value is interpreted as entity ID and stored in AO
   * and another tuple is created.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param document
   *          the document with the Confluence page.
   */
  void storeNameReferences(final SpaceAdminCenter spaceAdminCenter,
      PropertiesDocument document);

  /**
   * Stores the references in a cache for later use instead of writing them to AO straight away.
   */
  void storeNameReferencesInFutureCache(SpaceAdminCenter spaceAdminCenter,
      PropertiesDocument document);

  /**
   * Looks up stored name references matching the query.
   */
  List<NameRef> findNameReferences(NameRefQuery query);

  /**
   * Clears this service's caches; the AO tables are left untouched.
   */
  void clearCaches();

  // --- diff -----------------------------------------------------------------

  /**
   * Writes the new property entities to the AO denoted by the given diff.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param diff
   *          the oldValue is taken as values to store.
   */
  void updateChanges(SpaceAdminCenter spaceAdminCenter, Diff diff);
}
