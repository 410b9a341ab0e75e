/*
 * Persists projectdoc documents in Active Objects tables and keeps a per-request document cache in
 * step with them. Writes go through replaceDocument, which parses a page with a property tracker
 * that either writes to the database or keeps values in memory, then puts the result into the
 * request cache. updateChanges applies a property diff to a stored record instead of reparsing.
 * Reads check the request cache first, then query the database, transform the record, load
 * delegated properties and render values whose rendering is not stored. Records flagged invalid
 * are rewritten at once, refreshed in memory, or handed to an asynchronous update event, depending
 * on read-only mode and the calling context.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import static de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty.getNormalizedOriginalValue;
import static de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents.PERFORMANCE_CACHING_LOG;
import static de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents.logPerformanceOnDebug;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.event.api.EventPublisher;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceProjectdocDocumentParser;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceProjectdocDocumentProcessor;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ParseException;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyTracker;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.events.UpdateDocumentEvent;
import de.cytetix.projectdoc.atlassian.confluence.persistence.events.UpdateDocumentEventListener;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.access.AccessControlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.DelegationDocumentHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial.ArtificialPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial.PropertyProviderDoctype;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistence management class to store a document. Additional controls like
 * caching and delegation are performed here.
 */
public class AoProjectdocDocumentStore implements ProjectdocDocumentStore {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final Logger LOG =
          LoggerFactory.getLogger(AoProjectdocDocumentStore.class);

  /**
   * The active objects instance used to access the database.
   */
  private final ActiveObjects ao;

  /**
   * The event publisher to fire asynchronous events.
   */
  private final EventPublisher eventPublisher;

  /**
   * Creates a fresh I18NBean for each lookup, so the localized name of the doctype property is
   * resolved with the current locale setup on every fetch.
   */
  private final I18nService i18nService;

  /**
   * These Confluence managers and the XHTML handler are not used directly; they are passed on to
   * parsers, renderers and providers built per call.
   */
  private final XhtmlContentHandler xhtmlContent;
  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  private final AttachmentManager attachmentManager;

  /**
   * Backing cache for the request-scoped ProjectdocDocumentCache that ensureCache builds when the
   * current thread has none.
   */
  private final ProjectdocDocumentConfluenceCache confluenceCache;

  /**
   * Handed to each PropertiesDocumentCreator so property values are rendered for this user.
   */
  private final ProjectdocUser user;
  /**
   * Its read-only mode turns writing parses into in-memory ones, makes deleteDocument a no-op and
   * stops batch fetches from rewriting invalid records.
   */
  private final AccessControlService accessControlService;

  // ****************************** Constructors ******************************

  public AoProjectdocDocumentStore(final ActiveObjects ao,
      final EventPublisher eventPublisher, final I18nService i18nService,
      final XhtmlContentHandler xhtmlContent, final SpaceManager spaceManager,
      final PageManager pageManager, final AttachmentManager attachmentManager,
      final ProjectdocDocumentConfluenceCache confluenceCache,
      final ProjectdocUser user, final AccessControlService accessControlService) {
    // Each collaborator is stored as given; no argument is checked for null.
    this.ao = ao;
    this.eventPublisher = eventPublisher;
    this.i18nService = i18nService;
    this.xhtmlContent = xhtmlContent;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.confluenceCache = confluenceCache;
    this.user = user;
    this.accessControlService = accessControlService;
  }

  // ******************************* Methods **********************************

  // --- business -------------------------------------------------------------

  @Override
  @Nullable
  public ProjectdocDocument replaceDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceProjectdocDocumentProcessor parser,
      @Nullable final ConversionContext conversionContext)
      throws ParseException {
    // The ID is read once for logging and the in-memory tracker; the database tracker reads it
    // from the parser again.
    final long documentId = parser.getDocumentId();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Replacing document with id '" + documentId + "'.");
    }

    // Read-only mode is treated like a temporary parse, so the tracker never writes properties to
    // the database while writes are blocked.
    final boolean isTemporaryParsingRequested =
            parser.isTemporary() || accessControlService.isReadOnlyMode();

    // Non-null only when no thread cache existed and one was created here; the outer finally
    // disposes it, so a cache owned by the caller is left alone.
    final RequestThreadLocal threadLocal = ensureCache();

    if (threadLocal != null) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(
                "Assumed thread-local cache is not present. Therefore the cache will be created locally and then removed at the end of this process: "
                        + Arrays.toString(Thread.currentThread().getStackTrace()));
      }
    }

    // Fetched after ensureCache, so it is the newly created cache or the caller's existing one;
    // the null checks below cover a cache that still cannot be found.
    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    // Records the caller's local flag so the inner finally can restore it even when parsing
    // throws.
    final boolean originalLocalCache = cache != null && cache.isLocal();
    try {
      final ProjectdocDocument document;
      try {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Adding document ID {} to local cache.", documentId);
        }
        // Marks the cache local while the document is parsed, and the flag is reset right after
        // parsing, before the result is added.
        if (cache != null) {
          cache.setLocal(true);
        }

        final PropertyTracker tracker;
        // Temporary parsing keeps properties in memory only; otherwise AoPropertyTracker.replace
        // is given the document version and title, tying the stored record to the parsed page
        // version.
        if (isTemporaryParsingRequested) {
          tracker = InMemoryPropertyTracker.create(documentId,
                  parser.getDisplayTitle(), parser.getSpaceKey());
        } else {
          tracker = AoPropertyTracker.replace(ao, parser.getDocumentId(),
                  parser.getDocumentVersion(), parser.getDisplayTitle(),
                  parser.getSpaceKey());
        }

        if (LOG.isDebugEnabled()) {
          LOG.debug("Parsing document with ID {}.", documentId);
        }
        // A null result means the page is not a projectdoc document; ParseException propagates,
        // with both finally blocks still restoring the cache state.
        document = parser.parse(tracker, conversionContext);
        final boolean documentIsNotProjectdocDocument = document == null;

        // When a page is no longer a projectdoc document, its old record is removed so reads stop
        // returning stale properties; temporary and read-only parses leave storage untouched.
        if (!isTemporaryParsingRequested && documentIsNotProjectdocDocument) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(
                    "Deleting ID {} for replacement since (!isTemporaryParsingRequested && documentIsNotProjectdocDocument)=true.",
                    documentId);
          }
          deleteDocument(documentId);
        }
      } finally {
        // Restores the local flag in every case, including an exception thrown by the parser or by
        // deleteDocument.
        if (cache != null) {
          cache.setLocal(originalLocalCache);
        }
      }

      // Only parser.isTemporary is checked here, so a document parsed in memory because of
      // read-only mode is still added to the cache.
      if (document != null && !parser.isTemporary()) {
        if (cache != null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Replacing document {} in cache.", documentId);
          }
          cache.add(document);
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("NOT Replacing document {} in cache since cache is not found.", documentId);
          }
        }
      } else {
        if (LOG.isDebugEnabled()) {
          if (parser.isTemporary()) {
            LOG.debug("NOT Replacing document {} in cache since parser is set to temporary use.",
                    documentId);
          } else {
            LOG.debug("NOT Replacing document {} in cache since no document for given ID found.",
                    documentId);
          }
        }
      }

      return document;
    } finally {
      // Disposes only the cache this call created, after the result has been put into it; a cache
      // owned by the caller stays.
      if (threadLocal != null) {
        threadLocal.dispose();
      }
    }
  }

  /**
   * Behaves exactly like replaceDocument with the same arguments; only the debug message differs.
   */
  @Override
  @Nullable
  public ProjectdocDocument updateDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceProjectdocDocumentProcessor parser,
      final ConversionContext conversionContext)
      throws ParseException {
    if (LOG.isDebugEnabled()) {
      final long documentId = parser.getDocumentId();
      LOG.debug("Updating document with id '" + documentId + "'.");
    }
    return replaceDocument(spaceAdminCenter, documentService, parser,
            conversionContext);
  }

  /**
   * Wraps an already built properties document in a processor and replaces with it, passing no
   * conversion context.
   */
  @Override
  public ProjectdocDocument updateDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PropertiesDocument propertiesDocument) {
    final ConfluenceProjectdocDocumentProcessor processor =
            new ConfluencePropertiesDocumentProcessor(i18nService,
                    propertiesDocument);
    return replaceDocument(spaceAdminCenter, documentService, processor, null);
  }

  /**
   * Applies a property diff to the stored record instead of reparsing the page. Does nothing if no
   * record exists for the diff's document ID. After all changes the record is marked valid and
   * given the diff's new version, so fetchPersistenceStatus reports it as current for that
   * version.
   */
  @Override
  public void updateChanges(final Diff diff) {
    final DocumentStore documentStore = new DocumentStore(ao);

    final AoProjectdocDocument aoDocument =
            documentStore.fetchAoDocument(diff.getDocumentId());
    if (aoDocument == null) {
      return;
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Updating changes to ...\n" + AoUtils.toString(aoDocument)
              + "\nWith changes:\n" + diff);
    }

    final PropertyStore propertyStore = new PropertyStore(ao);

    final PropertiesDocument newDocument = diff.getNewDocument();

    final long documentId = diff.getDocumentId();

    // The new document's property list defines each property's stored position; indexOf gives -1
    // for a property not found by equals.
    final List<DocumentProperty> propertiesPositionList =
        newDocument.getPropertiesAsList();

    for (final Diff.Change change : diff.getChanges()) {
      final Diff.ChangeType type = change.getType();
      final String propertyName = change.getPropertyName();

      if (LOG.isTraceEnabled()) {
        LOG.trace("Updating change {} ...", change);
      }

      switch (type) {
      // Same storage as the UPDATED branch; an added name missing from the new document is
      // silently skipped.
      case ADDED: {
        final DocumentProperty newProperty =
                newDocument.getProperty(propertyName);

        if (null != newProperty) {
          final int position = propertiesPositionList.indexOf(newProperty);
          // Properties carrying the no-render-cache control are stored with null rendered values,
          // which is why fetchDocumentFromAo renders them again after every load.
          final boolean storeRenderedPropertyValue =
                  !newProperty.hasControl("no-render-cache");
          propertyStore.updateAoProperty(aoDocument, propertyName,
              newProperty.getOriginalValue(),
              newProperty.getNormalizedOriginalValue(), storeRenderedPropertyValue ?
                      newProperty.getRenderedValue() : null,
              storeRenderedPropertyValue ?
                      newProperty.getNormalizedRenderedValue() : null,
              newProperty.getControlsAsString(), position,
              newProperty.getValueTypeAsNumericValue(), true);
        }
      }
        break;
      case UPDATED: {
        final DocumentProperty updatedProperty =
                newDocument.getProperty(propertyName);
        if (null != updatedProperty) {
          updateProperty(aoDocument, propertyStore, propertiesPositionList,
              propertyName, updatedProperty);
        }
      }
        break;
      case REMOVED: {
        // Removal is keyed by document ID and property name and needs no property from the new
        // document.
        propertyStore.removeAoProperty(documentId, propertyName);
      }
        break;
      // Reached only by a change type outside the three handled ones; the change is logged and
      // skipped while the rest of the diff is still applied.
      default:
        if (LOG.isErrorEnabled()) {
          LOG.error("Unknown change type {} for property {} of document {}. Skipped.",
                  type, change.getPropertyName(), change.getDocumentId());
        }
      }
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("   Updating document ..." + "\n" + AoUtils.toString(aoDocument));
    }

    // The record is saved valid with the new version even if single changes were skipped above.
    aoDocument.setValid(true);
    aoDocument.setVersion(diff.getNewVersion());
    documentStore.save(aoDocument);

    if (LOG.isTraceEnabled()) {
      LOG.trace("   Updated document ..." + "\n" + AoUtils.toString(aoDocument));
    }

  }

  /**
   * Stores one changed property with its position in the new document's list. Rendered values are
   * written only when the property lacks the no-render-cache control. Example: a property at index
   * 3 with that control is stored at position 3 with null rendered and normalized rendered values.
   */
  private void updateProperty(final AoProjectdocDocument aoDocument,
          final PropertyStore propertyStore,
      final List<DocumentProperty> propertiesPositionList,
      final String propertyName, final DocumentProperty updatedProperty) {
    final int position = propertiesPositionList.indexOf(updatedProperty);
    final boolean storeRenderedPropertyValue =
            !updatedProperty.hasControl("no-render-cache");
    propertyStore.updateAoProperty(aoDocument, propertyName,
            updatedProperty.getOriginalValue(),
            updatedProperty.getNormalizedOriginalValue(), storeRenderedPropertyValue ?
                    updatedProperty.getRenderedValue() : null,
            storeRenderedPropertyValue ?
                    updatedProperty.getNormalizedRenderedValue() : null,
            updatedProperty.getControlsAsString(), position,
            updatedProperty.getValueTypeAsNumericValue(), true);
  }

  /**
   * Returns false without touching database or cache in read-only mode. Otherwise the request
   * cache entry is invalidated whether or not a record was deleted, and the result tells whether
   * one existed.
   */
  @Override
  public boolean deleteDocument(final long documentId) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Deleting document with id '" + documentId + "'.");
    }

    if (!accessControlService.isReadOnlyMode()) {
      final boolean deleted = AoUtils.deleteIfExists(ao, documentId);
      RequestThreadLocal.invalidateCache(documentId);
      return deleted;
    } else {
      return false;
    }
  }

  /**
   * Reads straight from the database, bypassing the cache lookup, and allows invalid records to be
   * rewritten or queued for an update since read-only is false.
   */
  @Override
  @Nullable
  public ProjectdocDocument getUncachedDocumentFor(
        final SpaceAdminCenter spaceAdminCenter,
        final ProjectdocDocumentService documentService,
        final ConfluenceDocument confluenceDocument,
        final PropertiesLoadContext loadContext)
      throws PersistenceException {
    if (confluenceDocument == null) {
      return null;
    }

    if (LOG.isDebugEnabled()) {
      final long documentId = confluenceDocument.getId();
      LOG.debug("Fetching uncached document with id '" + documentId
              + "' and title '" + confluenceDocument.getDisplayTitle() + "'.");
    }

    return fetchDocumentFromAo(spaceAdminCenter, documentService,
        confluenceDocument, loadContext, false);
  }

  /**
   * Like getUncachedDocumentFor, but inside a Lucene runtime context the fetch runs read-only, so
   * invalid records are only logged and returned without any rewrite.
   */
  @Override
  @Nullable
  public ProjectdocDocument readUncachedDocument(
        final SpaceAdminCenter spaceAdminCenter,
        final ProjectdocDocumentService documentService,
        final ConfluenceDocument confluenceDocument,
        final PropertiesLoadContext loadContext)
          throws PersistenceException {
    if (confluenceDocument == null) {
      return null;
    }

    if (LOG.isDebugEnabled()) {
      final long documentId = confluenceDocument.getId();
      LOG.debug("Reading uncached document with id '{}' and title '{}'.", documentId,
              confluenceDocument.getDisplayTitle());
    }

    final boolean readOnlyMode =
            TransclusionMode.isLuceneRuntimeContext(loadContext);

    return fetchDocumentFromAo(spaceAdminCenter, documentService,
        confluenceDocument, loadContext, readOnlyMode);
  }

  /**
   * Fetches the stored record and forces a synchronous rewrite of it, using a load context built
   * from the conversion context; returns null for a null document.
   */
  @Nullable
  @Override
  public ProjectdocDocument forceRewriteDocument(
        final SpaceAdminCenter spaceAdminCenter,
        final ProjectdocDocumentService documentService,
        final ConfluenceDocument confluenceDocument,
        final ConversionContext conversionContext)
        throws PersistenceException {
    if (confluenceDocument == null) {
      return null;
    }

    if (LOG.isDebugEnabled()) {
      final long documentId = confluenceDocument.getId();
      LOG.debug("Rewriting document with id '{}' and title '{}'.", documentId,
              confluenceDocument.getDisplayTitle());
    }


    final PropertiesLoadContext loadContext =
            PropertiesLoadContext.createWithContext(conversionContext);

    return fetchDocumentFromAo(spaceAdminCenter, documentService,
        confluenceDocument, loadContext, false, true);
  }

  /**
   * Throws NotUniqueException when more than one record has the document's ID; the service and
   * admin center arguments are not used.
   */
  @Override
  public boolean hasProjectdocDocument(
        final SpaceAdminCenter spaceAdminCenter,
        final ProjectdocDocumentService documentService,
        final ConfluenceDocument confluenceDocument)
      throws PersistenceException {
    return hasDocumentInAo(confluenceDocument);

  }

  /**
   * Returns cached hits first, then database fetches in query result order, so the list does not
   * follow the page order.
   */
  @Override
  public List<PropertiesDocument> getCachedDocuments(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PropertiesLoadContext loadContext, final Iterable<Page> pages) {
    if (!pages.iterator().hasNext()) {
      return new ArrayList<>(0);
    }

    final List<PropertiesDocument> documents = new ArrayList<>(32);
    addCachedDocuments(documents, spaceAdminCenter, documentService, loadContext,
        pages);
    return documents;
  }

  /**
   * Same lookup as getCachedDocuments but passes no result list, so the only effect is filling the
   * request cache.
   */
  @Override
  public void loadDocumentsToCache(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PropertiesLoadContext loadContext, final Iterable<Page> pages) {
    if (!pages.iterator().hasNext()) {
      return;
    }
    addCachedDocuments(null, spaceAdminCenter, documentService, loadContext,
        pages);
  }

  /**
   * Splits pages into cache hits and misses, then loads all misses with one database query. Drafts
   * fetched from the database are not put into the cache. With a null result list, hits are not
   * collected at all.
   */
  private void addCachedDocuments(@Nullable final List<PropertiesDocument> documents,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PropertiesLoadContext loadContext, final Iterable<Page> pages) {
    final List<ConfluenceDocument> nonCachedDocuments = new ArrayList<>(32);
    for (final Page page : pages) {
      final ConfluenceDocument confluenceDocument =
              new PageConfluenceDocument(page);
      final ProjectdocDocument projectdocDocument =
              fetchFromCache(confluenceDocument);
      if (projectdocDocument == null) {
        nonCachedDocuments.add(confluenceDocument);
      } else if (documents != null) {
        documents.add(new PropertiesDocument(confluenceDocument, projectdocDocument));
      }
    }

    // A start time of zero means performance logging is off; the check at the end relies on that.
    long startTimeInMs = 0L;
    if (PERFORMANCE_CACHING_LOG.isDebugEnabled()) {
      startTimeInMs = System.currentTimeMillis();
    }

    // In read-only mode, invalid records are left out of the batch result instead of being
    // rewritten.
    final boolean isReadOnlyMode = accessControlService.isReadOnlyMode();
    final List<PropertiesDocument> fetchedDocuments = fetchDocumentFromAo(spaceAdminCenter,
            documentService, nonCachedDocuments, loadContext, isReadOnlyMode);
    for (final PropertiesDocument document : fetchedDocuments) {
      if (!document.getConfluenceDocument().isDraft()) {
        RequestThreadLocal.putToCache(document.getProjectdocDocument());
      }
      if (documents != null) {
        documents.add(document);
      }
    }

    if (startTimeInMs > 0L) {
      logPerformanceOnDebug(PERFORMANCE_CACHING_LOG, startTimeInMs,
              nonCachedDocuments.size());
    }
  }

  /**
   * Loads several documents in one query built by AoQueryBuilder. Each record is transformed, gets
   * its doctype and delegated properties, and is paired with its ConfluenceDocument by ID. Records
   * with no matching ConfluenceDocument are dropped, and invalid records appear only if a rewrite
   * succeeds.
   */
  private List<PropertiesDocument> fetchDocumentFromAo(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final List<ConfluenceDocument> confluenceDocuments,
      final PropertiesLoadContext loadContext,
      final boolean readOnlyMode) throws PersistenceException {
    // Returns early so no query is built for an empty ID list.
    if (confluenceDocuments.isEmpty()) {
      return new ArrayList<>(0);
    }

    final AoQueryBuilder queryBuilder =
            AoQueryBuilder.create(confluenceDocuments);

    final String query = queryBuilder.getQuery();
    final Object[] arguments = queryBuilder.getArguments();

    final AoProjectdocDocument[] documents =
            ao.find(AoProjectdocDocument.class,
                    Query.select().where(query, arguments));

    final List<PropertiesDocument> propertiesDocuments =
            new ArrayList<>(documents.length);

    for (final AoProjectdocDocument aoDocument : documents) {
      final ProjectdocDocument document =
              new DocumentTransformer().transformDocument(aoDocument);

      // The doctype property is looked up under its localized name, so the name depends on the
      // I18N setup.
      final I18NBean i18n = i18nService.createI18n();
      final String doctypeValue =
              getNormalizedOriginalValue(document.getProperty(i18n.getText("projectdoc.doctype.common.doctype")));
      document.setDoctype(doctypeValue);

      final DelegationDocumentHelper helper =
              new DelegationDocumentHelper(i18n, spaceAdminCenter, pageManager, documentService);
      final ConfluenceDocument confluenceDocument =
              pickFrom(confluenceDocuments, document);
      if (confluenceDocument != null) {
        helper.loadDelegateFor(confluenceDocument, document, loadContext);
        // Invalid records are reparsed and replaced; in read-only mode they are logged and left
        // out, and the caller must request them again.
        if (!aoDocument.isValid()) {
          if (!readOnlyMode) {
            final PropertiesDocument updatedPropertiesDocument =
                    rewritePropertiesDocument(spaceAdminCenter, documentService, document,
                            confluenceDocument, loadContext);
            // A rewrite returns null when the page no longer parses into a projectdoc document;
            // that entry is then left out of the result.
            if (updatedPropertiesDocument != null) {
              propertiesDocuments.add(updatedPropertiesDocument);
            }
          } else {
            if (LOG.isErrorEnabled()) {
              LOG.error(
                      "Fetching an invalid document with ID {} while being instructed not to update. The document needs to be updated and the calling process must process this document again.",
                      confluenceDocument.getId());
              LOG.error(LoggingUtils.getCytetixStackTrace().toString());
            }
          }
        } else {
          final PropertiesDocument propertiesDocument =
                  new PropertiesDocument(confluenceDocument, document);
          propertiesDocuments.add(propertiesDocument);
        }
      }
    }
    return propertiesDocuments;
  }

  /**
   * Rewrites a document from its properties and pairs the result with its ConfluenceDocument, or
   * returns null when the rewrite yields none.
   */
  @Nullable
  private PropertiesDocument rewritePropertiesDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocument document,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) {
    final ProjectdocDocument updatedDocument =
            rewriteProjectdocDocument(spaceAdminCenter, documentService, document,
                    confluenceDocument, loadContext);
    if (updatedDocument == null) {
      return null;
    }
    return new PropertiesDocument(confluenceDocument, updatedDocument);
  }

  /**
   * Uses the load context's base conversion context and a non-temporary processor, so the result
   * is written to the database.
   */
  @Nullable
  private ProjectdocDocument rewriteProjectdocDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocument document,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) {
    return rewriteProjectdocDocument(spaceAdminCenter, documentService, document,
            confluenceDocument, loadContext.getBaseContext());
  }

  /**
   * Passes true as the temporary flag, so the processor does not write properties to the database
   * and replaceDocument does not add the result to the cache.
   */
  @Nullable
  private ProjectdocDocument refreshInMemoryProjectdocDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocument document,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) {
    return rewriteProjectdocDocument(spaceAdminCenter, documentService, document,
            confluenceDocument, loadContext.getBaseContext(), true);
  }

  @Override
  public void rewriteDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocument document,
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext) {
    rewriteProjectdocDocument(spaceAdminCenter, documentService, document,
            confluenceDocument, conversionContext);
  }

  @Nullable
  private ProjectdocDocument rewriteProjectdocDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocument document,
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext) {
    return rewriteProjectdocDocument(spaceAdminCenter, documentService, document,
            confluenceDocument, conversionContext, false);
  }

  /**
   * Drops the cached copy before reparsing, so a stale entry is not served while the document is
   * replaced.
   */
  @Nullable
  private ProjectdocDocument rewriteProjectdocDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocument document,
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext,
      final boolean temporaryParsingRequested) {
    RequestThreadLocal.invalidateCache(confluenceDocument.getId());
    final PropertiesDocument propertiesDocument =
            new PropertiesDocument(confluenceDocument, document);
    final ConfluenceProjectdocDocumentProcessor processor =
            new ConfluencePropertiesDocumentProcessor(i18nService,
                    propertiesDocument, temporaryParsingRequested);
    return replaceDocument(spaceAdminCenter, documentService, processor,
            conversionContext);
  }

  /**
   * Linear search by Confluence document ID; returns null when no document in the list matches.
   */
  private ConfluenceDocument pickFrom(
      final List<ConfluenceDocument> confluenceDocuments,
      final ProjectdocDocument document) {
    final long id = document.getConfluenceDocumentId();
    for (final ConfluenceDocument confluenceDocument : confluenceDocuments) {
      if (id == confluenceDocument.getId()) {
        return confluenceDocument;
      }
    }

    return null;
  }

  /**
   * Fetch without a forced rewrite; read-only mode decides whether invalid records may be
   * rewritten or queued.
   */
  private ProjectdocDocument fetchDocumentFromAo(
        final SpaceAdminCenter spaceAdminCenter,
        final ProjectdocDocumentService documentService,
        final ConfluenceDocument confluenceDocument,
        final PropertiesLoadContext loadContext, final boolean readOnlyMode)
      throws PersistenceException {
    return fetchDocumentFromAo(spaceAdminCenter, documentService,
        confluenceDocument, loadContext, readOnlyMode, false);
  }

  /**
   * Counts records with the document's ID: none gives false, one gives true, more throw
   * NotUniqueException.
   */
  private boolean hasDocumentInAo(final ConfluenceDocument confluenceDocument)
          throws PersistenceException {
    if (LOG.isDebugEnabled()) {
      final long documentId = confluenceDocument.getId();
      LOG.debug("Checking existence of document with id '{}' and title '{}' in AO.",
              documentId, confluenceDocument.getDisplayTitle());
    }

    final AoProjectdocDocument[] documents =
            ao.find(AoProjectdocDocument.class,
                    Query.select()
                            .where("DOCUMENT_ID = ?", confluenceDocument.getId()));

    switch (documents.length) {
      case 0:
        return false;

      case 1:
        return true;

      default:
        if (LOG.isDebugEnabled()) {
          final long documentId = confluenceDocument.getId();
          LOG.debug("Fetching document with id '{}' and title '{}' from AO failed: Not unique!",
                  documentId, confluenceDocument.getDisplayTitle());
        }
        throw new NotUniqueException("document", documents.length,
                confluenceDocument.getId());
    }
  }

  /**
   * Loads one record by document ID and completes it for use. Zero matches give null after
   * logging, more than one throw NotUniqueException. With a thread cache present, the document is
   * cached, then non-stored values are rendered; without one, the document is returned without
   * that rendering or any rewrite.
   */
  @Nullable
  private ProjectdocDocument fetchDocumentFromAo(
        final SpaceAdminCenter spaceAdminCenter,
        final ProjectdocDocumentService documentService,
        final ConfluenceDocument confluenceDocument,
        final PropertiesLoadContext loadContext,
        final boolean readOnlyMode,
        final boolean forceRewrite)
              throws PersistenceException {
    final long documentId = confluenceDocument.getId();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Fetching document with id '{}' and title '{}' from AO.",
              documentId, confluenceDocument.getDisplayTitle());
    }

    final AoProjectdocDocument[] documents =
        ao.find(AoProjectdocDocument.class,
            Query.select().where("DOCUMENT_ID = ?", documentId));

    final ProjectdocDocument document;

    switch (documents.length) {
    case 0:
      log(confluenceDocument);
      document = null;
      break;

    case 1: {
      final AoProjectdocDocument aoDocument = documents[0];
      final boolean originalValid = aoDocument.isValid();
      // A forced rewrite clears the valid flag only while the record is transformed, then restores
      // it, so the transformation sees the record as invalid while the flag is unchanged
      // afterwards.
      if (forceRewrite && originalValid) {
        aoDocument.setValid(false);
      }
      document = new DocumentTransformer().transformDocument(aoDocument);
      if (forceRewrite && originalValid) {
        aoDocument.setValid(true);
      }

      final I18NBean i18n = i18nService.createI18n();
      final String doctypeValue = getNormalizedOriginalValue(
                document.getProperty(i18n.getText("projectdoc.doctype.common.doctype")));
      document.setDoctype(doctypeValue);

      final DelegationDocumentHelper helper =
              new DelegationDocumentHelper(i18n, spaceAdminCenter,
                      pageManager, documentService);
      helper.loadDelegateFor(confluenceDocument, document, loadContext);

      final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
      if (cache != null) {
        // Drafts are registered as local IDs before they are added, keeping their entry apart from
        // regular cached documents.
        if (confluenceDocument.isDraft()) {
          cache.addLocalDocumentId(documentId);
        }
        cache.add(document);

        if (LOG.isDebugEnabled()) {
          LOG.debug("Adding unstored rendered properties for document {} after fetching from AO ...",
                  confluenceDocument.getId());
        }
        final PropertiesDocumentCreator renderer =
            new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
                i18nService, pageManager, attachmentManager, xhtmlContent,
                documentService);

        // Read after the valid flag was restored, so a forced rewrite of a valid record still
        // counts as valid here; enforced covers both cases.
        final boolean isInvalid = !aoDocument.isValid();
        final boolean enforced = forceRewrite || isInvalid;

        // Artificial properties are computed only when the document is rebuilt; otherwise only the
        // properties below are rendered.
        if (enforced) {
          final ArtificialPropertiesProvider provider =
              new ArtificialPropertiesProvider(spaceManager, pageManager,
                  i18nService, confluenceDocument, documentService,
                  xhtmlContent, spaceAdminCenter);
          provider.addArtificialProperties(document, loadContext);
        }

        for (final DocumentProperty property : document
            .getNonArtificialPropertiesSet()) {
          // Rendered values of no-render-cache properties are never stored, so they are rendered
          // on every fetch; enforced fetches render every non-artificial property.
          if (enforced || property.hasControl("no-render-cache")) {
            property.renderAndSet(loadContext.getBaseContext(), renderer);
          }

          if (property.hasControl("delegated")) {
            property.setDelegated(true);
          }
        }

        if (!readOnlyMode) {
          // A forced rewrite returns the reparsed document instead of the transformed one.
          if (forceRewrite) {
            if (LOG.isDebugEnabled()) {
              LOG.debug(
                      "Fetching an invalid document with ID {} while being forced to rewrite in current thread.\n{}",
                      documentId, LoggingUtils.getCytetixStackTrace());
            }
            return rewriteProjectdocDocument(spaceAdminCenter, documentService,
                document, confluenceDocument, loadContext);
          } else if (isInvalid) {
            // In update mode or while a page hierarchy is being copied, the document is only
            // refreshed in memory and no update event is published.
            final boolean preventAsyncUpdate = UpdateDocumentEventListener.isUpdateMode(loadContext.getBaseContext()) || PageHierarchyUtils.isCopyPageHierarchyContext();
            if (preventAsyncUpdate) {
              if (LOG.isDebugEnabled()) {
                LOG.debug("Updating invalid document with ID {} prevented.\n{}",
                        documentId, LoggingUtils.getCytetixStackTrace());
              }
              return refreshInMemoryProjectdocDocument(spaceAdminCenter, documentService,
                      document, confluenceDocument, loadContext);
            } else {
              // An event is published only while the record still exists; otherwise the invalid
              // document is returned unchanged with no update.
              final boolean hasDocumentInAo = hasDocumentInAo(confluenceDocument);
              if (hasDocumentInAo) {
                if (LOG.isDebugEnabled()) {
                  LOG.debug(
                          "Fetching an invalid document with ID {} while being instructed not to update in current thread. The document is determined to be updated asynchronously.\n{}",
                          documentId, LoggingUtils.getCytetixStackTrace());
                }
                // The caller gets the current, still invalid document now; the stored record is
                // updated later by the event's listener.
                eventPublisher.publish(
                        UpdateDocumentEvent.EventBuilder.a(this, document)
                                .build());
              } else {
                LOG.debug("Updating invalid document with ID {} that does not exist already in AO prevented.\n{}",
                        documentId, LoggingUtils.getCytetixStackTrace());
              }
            }
          }
        } else {
          // In read-only mode invalid or forced documents are returned as loaded and only logged;
          // the caller must process them again.
          if (LOG.isErrorEnabled()) {
            if (isInvalid) {
              LOG.error(
                      "Fetching an invalid document with ID {} while being instructed not to update. The document needs to be updated and the calling process must process this document again.\n{}",
                      documentId, LoggingUtils.getCytetixStackTrace());
            } else if (forceRewrite) {
              LOG.error(
                      "Encountered a forced rewrite for document with ID {} while being instructed not to update. The document needs to be updated and the calling process must process this document again.\n{}",
                      documentId, LoggingUtils.getCytetixStackTrace());
            }
          }
        }
      } else {
        LOG.error(
                "Cannot find cache to store document locally. Skipping proper calculation of values for document {}.\n{}\n{}",
                documentId, RequestThreadLocal.createThreadInformation(),
                LoggingUtils.getCytetixStackTrace());
      }
      break;
    }
    default:
      if (LOG.isDebugEnabled()) {
        LOG.debug("Fetching document with id '{}' and title '{}' from AO failed: Not unique!",
                documentId, confluenceDocument.getDisplayTitle());
      }
      throw new NotUniqueException("document", documents.length,
              documentId);
    }

    return document;
  }

  /**
   * Logs a missing document at debug level; at trace level it also queries every stored record to
   * list the IDs, which costs a full table read.
   */
  private void log(final ConfluenceDocument confluenceDocument) {
    if (LOG.isDebugEnabled()) {
      final StringBuilder buffer = new StringBuilder(1024);
      buffer.append("Document ").append(confluenceDocument.getId()).append(':')
          .append(confluenceDocument.getDisplayTitle())
          .append(" not found.\n");
      if (LOG.isTraceEnabled()) {
        final AoProjectdocDocument[] all =
            ao.find(AoProjectdocDocument.class, Query.select());
        for (final AoProjectdocDocument doc : all) {
          buffer.append(' ').append(doc.getDocumentId());
        }
      }
      LOG.debug("Found: {}", buffer);
    }
  }

  /**
   * Creates a request cache only when the thread has none and returns its handle; returns null
   * when a cache already exists.
   */
  private RequestThreadLocal ensureCache() {
    RequestThreadLocal threadLocal = null;

    final boolean hasCache = RequestThreadLocal.hasCache();
    if (!hasCache) {
      final ProjectdocDocumentCache requestCache =
              new ProjectdocDocumentCache(confluenceCache);
      threadLocal = RequestThreadLocal.create(requestCache);
    }
    return threadLocal;
  }

  /**
   * Checks the request cache first; on a miss, loads from the database. Virtual, preview, draft,
   * template preview and historic documents are fetched read-only. The loaded document is put into
   * the cache unless it is a draft.
   */
  @Override
  @Nullable
  public ProjectdocDocument getCachedDocumentFor(
        final SpaceAdminCenter spaceAdminCenter,
        final ProjectdocDocumentService documentService,
        final ConfluenceDocument confluenceDocument,
        final PropertiesLoadContext loadContext) {
    if (confluenceDocument == null) {
      return null;
    }


    final ProjectdocDocument projectdocDocument =
            fetchFromCache(confluenceDocument);
    if (projectdocDocument != null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Cache hit! Fetched document with id '{}' and title '{}' from cache:\n{}",
                confluenceDocument.getId(), confluenceDocument.getDisplayTitle(),
                RequestThreadLocal.getCache());
      } else if (LOG.isDebugEnabled()) {
        LOG.debug("Cache hit! Fetched document with id '{}' and title '{}'.",
                confluenceDocument.getId(), confluenceDocument.getDisplayTitle());
      }
      return projectdocDocument;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Cache miss! Document with id '{}' and title '{}' not in cache.",
              confluenceDocument.getId(), confluenceDocument.getDisplayTitle());
    }

    long startTimeInMs = 0L;
    if (PERFORMANCE_CACHING_LOG.isDebugEnabled()) {
      startTimeInMs = System.currentTimeMillis();
    }

    final boolean readOnlyMode = isReadOnlyMode(confluenceDocument);
    final ProjectdocDocument document = fetchDocumentFromAo(spaceAdminCenter, documentService, confluenceDocument,
            loadContext, readOnlyMode);
    // This call skips drafts, although the fetch itself may already have added a draft to the
    // cache with its local ID mark.
    if (document != null && !confluenceDocument.isDraft()) {
      RequestThreadLocal.putToCache(document);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Cache miss! Fetched document with id '{}' and title '{}' from AO and put to cache:\n{}",
                confluenceDocument.getId(), confluenceDocument.getDisplayTitle(),
                RequestThreadLocal.getCache());
      } else if (LOG.isDebugEnabled()) {
        LOG.debug("Cache miss! Fetched document with id '{}' and title '{}' from AO and put to cache.",
                confluenceDocument.getId(), confluenceDocument.getDisplayTitle());
      }
    } else {
      if (LOG.isDebugEnabled()) {
        final long documentId = confluenceDocument.getId();
        LOG.debug(
                "Cache miss! " + (document == null ?
                        "Cannot find document with id '" + documentId + "' and title '"
                                + confluenceDocument.getDisplayTitle() + "' in AO." :
                        "") + (confluenceDocument.isDraft() ?
                        "Document with id '" + documentId + "' and title '"
                                + confluenceDocument.getDisplayTitle()
                                + "' is a draft." :
                        ""));
      }
    }

    if (startTimeInMs > 0L) {
      logPerformanceOnDebug(PERFORMANCE_CACHING_LOG, startTimeInMs);
    }

    return document;
  }

  /**
   * Any one of these five flags makes the fetch read-only, so such views never rewrite or queue an
   * update of the stored record.
   */
  private boolean isReadOnlyMode(final ConfluenceDocument confluenceDocument) {
    return confluenceDocument.isVirtual() ||
            confluenceDocument.isPreview() ||
            confluenceDocument.isDraft() ||
            confluenceDocument.isTemplatePreview() ||
            confluenceDocument.isHistoric();
  }

  /**
   * Returns the cached document, first setting its doctype in place when the cached copy has none.
   */
  @Nullable
  private ProjectdocDocument fetchFromCache(
      final ConfluenceDocument confluenceDocument) {
    final long documentId = confluenceDocument.getId();

    final ProjectdocDocument projectdocDocument =
            RequestThreadLocal.getFromCache(documentId);
    if (projectdocDocument != null) {
      if (projectdocDocument.getDoctype() == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Loading document {} from cache requires upgrade due missing doctype.", documentId);
        }
        final I18NBean i18n = i18nService.createI18n();
        new PropertyProviderDoctype(i18n).fixDoctype(projectdocDocument);
      }

      return projectdocDocument;
    } else {
      return null;
    }
  }

  /**
   * Builds a parser for the page and replaces the stored document, returning null when the page is
   * not a projectdoc document.
   */
  @Override
  @Nullable
  public ProjectdocDocument replaceDocument(
        final SpaceAdminCenter spaceAdminCenter,
        final ProjectdocDocumentService documentService,
        final Page page,
        final ConversionContext conversionContext)
        throws ParseException, PersistenceException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Start replacing document {}: {}.", page.getId(),
              page.getDisplayTitle());
    }

    return createNewProjectdocDocument(documentService, page, conversionContext, spaceAdminCenter);
  }

  /**
   * Takes the same route as the page-based replaceDocument, since updateDocument with a parser
   * also ends in replaceDocument.
   */
  @Override
  @Nullable
  public ProjectdocDocument updateDocument(
        final SpaceAdminCenter spaceAdminCenter,
        final ProjectdocDocumentService documentService,
        final Page page,
        final ConversionContext conversionContext)
        throws ParseException, PersistenceException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Start updating document {}: {}.", page.getId(),
          page.getDisplayTitle());
    }

    return updateProjectdocDocument(spaceAdminCenter, documentService, page, conversionContext);
  }

  @Nullable
  private ProjectdocDocument updateProjectdocDocument(
      final SpaceAdminCenter spaceAdminCenter,
        final ProjectdocDocumentService documentService,
        final Page page,
        final ConversionContext conversionContext) {
    final ConfluenceDocument confluenceDocument =
            new PageConfluenceDocument(page);
    final ConfluenceProjectdocDocumentParser parser =
            createParser(spaceAdminCenter, documentService, confluenceDocument);
    return updateDocument(spaceAdminCenter, documentService, parser, conversionContext);
  }


  /**
   * Each call builds a new renderer and parser bound to one ConfluenceDocument, so parsers are not
   * shared between pages.
   */
  private ConfluenceProjectdocDocumentParser createParser(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceDocument confluenceDocument) {
    final PropertiesDocumentCreator renderer =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager, xhtmlContent,
            documentService);

    return new ConfluenceProjectdocDocumentParser(spaceAdminCenter,
            spaceManager, pageManager, attachmentManager, i18nService,
            confluenceDocument, documentService, renderer,
        xhtmlContent, false);
  }

  @Nullable
  private ProjectdocDocument createNewProjectdocDocument(
        final ProjectdocDocumentService documentService, final Page page,
        final ConversionContext conversionContext,
        final SpaceAdminCenter spaceAdminCenter) {
    final ConfluenceDocument confluenceDocument =
            new PageConfluenceDocument(page);
    final ConfluenceProjectdocDocumentParser parser =
            createParser(spaceAdminCenter, documentService, confluenceDocument);
    return replaceDocument(spaceAdminCenter, documentService, parser, conversionContext);
  }

  /**
   * Clears the tables that contain the documents and their properties.
   */
  @Override
  public void clearTables() {
    // Properties are deleted before documents within one transaction; a failure rolls back both
    // deletions.
    ao.executeInTransaction(
            () ->
    {

      // deleteWithSQL with no criteria removes every row of the table.
      final int propertyCount = ao.deleteWithSQL
              (AoProjectdocDocumentProperty.class,
      null);
      final int documentCount = ao.deleteWithSQL
              (AoProjectdocDocument.class,
      null);

      // The entity cache is flushed only when rows were actually removed, so stale entities are
      // not returned afterwards.
      if (propertyCount > 0 || documentCount > 0) {
        ao.flushAll();
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Cleared tables with {} documents and {} properties.",
                documentCount, propertyCount);
      }

      return null;
    });
  }

  /**
   * With forceNoRewrite the stored record is only marked invalid, so the next fetch rebuilds it.
   * Otherwise an existing document is reparsed at once, and the versionId is not used.
   */
  @Override
  public void invalidate(final int versionId,
      final boolean forceNoRewrite,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocument document,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) {
    if (forceNoRewrite) {
      final long documentId = document.getConfluenceDocumentId();
      final AoProjectdocDocument[] aoDocuments =
              ao.find(AoProjectdocDocument.class,
                      Query.select().where("DOCUMENT_ID = ?", documentId));
      if (aoDocuments.length == 1) {
        final AoProjectdocDocument aoDocument = aoDocuments[0];

        // A positive versionId older than the stored version leaves the record as is. Example:
        // stored version 7 and versionId 5 skip; versionId 7, 9 or 0 mark it invalid.
        if (versionId > 0 && versionId < aoDocument.getVersion()) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(
                    "Skipping to invalidate document with ID {} in AO since the version to be invalidated {} is smaller than the version of the stored document ({}).",
                    documentId, versionId, aoDocument.getVersion());
          }
        } else {
          aoDocument.setValid(false);
          final DocumentStore store = new DocumentStore(ao);
          store.save(aoDocument);
        }
      } else if (aoDocuments.length == 0) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(
                  "Cannot invalidate document with ID {} in AO since there is no such document.",
                  documentId);
        }
      } else {
        if (LOG.isErrorEnabled()) {
          LOG.error(
                  "Cannot invalidate document with ID {} in AO since there are {} documents matching this ID.",
                  documentId, aoDocuments.length);
        }
      }
    } else {
      // Throws NotUniqueException on duplicate records; a missing record leaves nothing to
      // rewrite.
      final boolean hasDocumentInAo = hasDocumentInAo(confluenceDocument);
      if (hasDocumentInAo) {
        rewriteProjectdocDocument(spaceAdminCenter, documentService, document,
                confluenceDocument, loadContext);
      }
    }
  }

  @Override
  public boolean isValidAndCurrent(final long documentId, final int versionId) {
    return fetchPersistenceStatus(documentId, versionId).isValidAndCurrent();
  }

  @Override
  public boolean isCurrent(final long documentId, final int versionId) {
    return fetchPersistenceStatus(documentId, versionId).isCurrent();
  }

  /**
   * A single record is current when the asked version is not newer than the stored one. Example:
   * stored version 5 gives current for version 4 or 5 and outdated for 6. A missing record and
   * duplicate records both give INVALID_AND_OUTDATED.
   */
  @Override
  public DocumentPersistenceStatus fetchPersistenceStatus(
      final long documentId, final int versionId) {
    final AoProjectdocDocument[] documents =
            ao.find(AoProjectdocDocument.class,
                    Query.select().where("DOCUMENT_ID = ?", documentId));
    if (documents.length == 1) {
      final AoProjectdocDocument document = documents[0];
      final boolean valid = document.isValid();
      final boolean current = versionId <= document.getVersion();
      return DocumentPersistenceStatus.from(valid, current);
    } else if (documents.length == 0) {
      return DocumentPersistenceStatus.INVALID_AND_OUTDATED;
    }


    if (LOG.isErrorEnabled()) {
      LOG.error(
              "Found {} documents with ID {} in AO. There must only be one. The error must be " +
                      "corrected in the database. Remove duplicates.",
              documents.length, documentId);
    }
    return DocumentPersistenceStatus.INVALID_AND_OUTDATED;
  }

}
