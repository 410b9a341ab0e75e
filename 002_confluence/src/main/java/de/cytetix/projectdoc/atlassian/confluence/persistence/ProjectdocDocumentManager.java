/*
 * Keeps stored projectdoc documents for Confluence pages in step with the reference data derived
 * from them. The page-based lookups and writes first check, through a read-only
 * ProjectdocPageHelper, that the page carries the projectdoc marker. They then hand the work to
 * ProjectdocDocumentStore and pass this manager along as the service. After a successful write,
 * page references are recalculated into ProjectdocPageReferenceService and name references into
 * NameRefStore, both keyed by the document id. Deletion runs the other way: references are dropped
 * before the document. Optional diff logging compares the stored document before and after a page
 * replace.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.home.DoctypeHomepageService;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceProjectdocDocumentParser;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValueType;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ParseException;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.ProjectdocDocumentDiffer;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.TransclusionHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nServiceBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRef;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefQuery;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefStore;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.pageprops.ConfluencePagePropertiesService;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacerCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.DeepLinkRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.refs.PageWithTargetingRefs;
import de.cytetix.projectdoc.atlassian.confluence.tools.refs.ProjectdocPageReferenceService;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is final and set once in the constructor, so the instance holds no state that
 * changes between calls.
 */
public class ProjectdocDocumentManager implements ProjectdocDocumentService {
  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectdocDocumentManager.class);

  /**
   * This logger has its own name so that diff output can be switched on separately. While its info
   * level is off, replaceDocumentAndPropertyEntities neither loads the old document nor builds a
   * diff.
   */
  private static final Logger DIFF_LOG =
      LoggerFactory.getLogger("de.cytetix.projectdoc.internal.diff");

  /**
   * The document backend. Most document-management methods below delegate to it and pass this
   * manager in as the service.
   */
  private final ProjectdocDocumentStore documentStore;
  /**
   * Used only by refreshDocument, to invalidate a document at the Confluence document's version.
   */
  private final ProjectdocDocumentManagementService documentManagementService;
  /**
   * Consulted only for its ContentPropertyManager, which getContentPropertyManager hands out.
   */
  private final ConfluencePagePropertiesService propertiesManager;
  /**
   * Together with xhtmlContent, this goes into every read-only ProjectdocPageHelper that decides
   * whether a page is a projectdoc document.
   */
  private final ProjectdocContentPropertySupport contentMarkerSupport;
  private final XhtmlContentHandler xhtmlContent;
  private final DoctypeHomepageService doctypeHomepageService;
  private final ProjectdocDoctypeService projectdocDoctypeService;
  private final ProjectdocPageReferenceService referencesService;
  /**
   * Holds name references (space key, doctype, name, short name, identifier and document id).
   * handleNameReferences writes them, findNameReferences reads them and deleteReferences removes
   * them.
   */
  private final NameRefStore nameRefStore;

  private final BootstrapManager bootstrapManager;
  private final PageManager pageManager;
  private final SpaceManager spaceManager;
  private final AttachmentManager attachmentManager;
  private final ProjectdocUser user;
  private final I18nService i18nService;

  /**
   * Only stores the collaborators. Nothing is validated or called here, so a null argument shows
   * up later, in the method that first uses it.
   */
  public ProjectdocDocumentManager(final ProjectdocDocumentStore documentStore,
      final ProjectdocDocumentManagementService documentManagementService,
      final ConfluencePagePropertiesService propertiesManager,
      final ProjectdocContentPropertySupport contentMarkerSupport,
      final XhtmlContentHandler xhtmlContent,
      DoctypeHomepageService doctypeHomepageService,
      final ProjectdocDoctypeService projectdocDoctypeService,
      final ProjectdocPageReferenceService referencesService,
      final NameRefStore nameRefStore,
      final BootstrapManager bootstrapManager, final PageManager pageManager,
      final SpaceManager spaceManager,
      final AttachmentManager attachmentManager, final ProjectdocUser user,
      final I18nService i18nService) {
    this.documentStore = documentStore;
    this.documentManagementService = documentManagementService;
    this.propertiesManager = propertiesManager;
    this.contentMarkerSupport = contentMarkerSupport;
    this.xhtmlContent = xhtmlContent;
    this.doctypeHomepageService = doctypeHomepageService;
    this.projectdocDoctypeService = projectdocDoctypeService;
    this.referencesService = referencesService;
    this.nameRefStore = nameRefStore;

    this.bootstrapManager = bootstrapManager;
    this.pageManager = pageManager;
    this.spaceManager = spaceManager;
    this.attachmentManager = attachmentManager;
    this.user = user;
    this.i18nService = i18nService;
  }

  // ******************************************************************
  // DELEGATES TO SERVICES
  // ******************************************************************

  @Override
  public ContentPropertyManager getContentPropertyManager() {
    // Not a field of its own: the manager is fetched from the page properties service on each
    // call.
    return propertiesManager.getContentPropertyManager();
  }

  @Override
  public ProjectdocContentPropertySupport getMarkerSupport() {
    return contentMarkerSupport;
  }

  @Override
  public DoctypeHomepageService getDoctypeHomepageService() {
    return doctypeHomepageService;
  }

  @Override
  public ProjectdocDoctypeService getProjectdocDoctypeService() {
    return projectdocDoctypeService;
  }

  @Override
  public PageManager getPageManager() {
    return pageManager;
  }

  @Override
  public SpaceManager getSpaceManager() {
    return spaceManager;
  }

  @Override
  public AttachmentManager getAttachmentManager() {
    return attachmentManager;
  }

  @Override
  public ProjectdocUser getUser() {
    return user;
  }

  @Override
  public ConfluenceDocumentService createConfluenceDocumentCreator() {
    // A new creator is built on each call, and it needs only the page manager.
    return new ConfluenceDocumentCreator(pageManager);
  }

  @Override
  public ConfluenceDocument createConfluenceDocument(
      final ConversionContext conversionContext) {
    // A shortcut for callers that need a single document; the throwaway creator is discarded after
    // this one lookup.
    ConfluenceDocumentService creator = createConfluenceDocumentCreator();
    ConfluenceDocument document =
        creator.createConfluenceDocument(conversionContext);
    return document;
  }

  // ******************************************************************
  // DOCUMENT MANAGEMENT
  // ******************************************************************

  @Override
  @Nullable
  public ProjectdocDocument replaceDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceProjectdocDocumentParser parser,
      final ConversionContext conversionContext)
      throws ParseException, PersistenceException {
    // The parser already holds the parsed content, so the store replaces from it directly, without
    // the projectdoc-marker check that the Page-based overload performs.
    ProjectdocDocument document = documentStore.replaceDocument(
        spaceAdminCenter, this, parser, conversionContext);
    // References are skipped entirely when the store returns null or the parsed document has no
    // page. Temporary parses still reach handleReferences, but with doPersist false, so page
    // references are not replaced and the name reference is built but not stored.
    if (document != null) {
      Page page = parser.getDocument().getPage();
      if (page != null) {
        // The parser's space key, not the page's own, becomes the default space key for resolving
        // references.
        handleReferences(!parser.isTemporary(), spaceAdminCenter, document,
            page, parser.getSpaceKey());
      }
    }
    return document;
  }

  @Override
  @Nullable
  public ProjectdocDocument updateDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceProjectdocDocumentParser parser,
      final ConversionContext conversionContext)
      throws ParseException, PersistenceException {
    // Mirrors the parser-based replace above. Only the store call differs, so reference handling
    // follows the same rules for temporary parses and null results.
    ProjectdocDocument document = documentStore.updateDocument(spaceAdminCenter,
        this, parser, conversionContext);
    if (document != null) {
      Page page = parser.getDocument().getPage();
      if (page != null) {
        handleReferences(!parser.isTemporary(), spaceAdminCenter, document,
            page, parser.getSpaceKey());
      }
    }
    return document;
  }

  @Override
  @Nullable
  public ProjectdocDocument replaceDocument(
      final SpaceAdminCenter spaceAdminCenter, final Page page,
      final ConversionContext conversionContext)
      throws ParseException, PersistenceException {
    // Works in two phases, entities first and then references. A null from the first phase, for
    // example on a page without the projectdoc marker, makes the method return null without
    // touching references.
    final ProjectdocDocument document = replaceDocumentAndPropertyEntities(
        spaceAdminCenter, page, conversionContext);
    if (document != null) {
      return replaceDocumentReferences(spaceAdminCenter, page, document);
    }

    return null;
  }

  @Override
  @Nullable
  public ProjectdocDocument replaceDocumentAndPropertyEntities(
      final SpaceAdminCenter spaceAdminCenter, final Page page,
      final ConversionContext conversionContext)
      throws ParseException, PersistenceException {
    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Checking read only mode ...");
      }
      // Built per call in read-only mode; here it only tests whether the page carries the
      // projectdoc marker.
      final ProjectdocPageHelper projectdocPageHelper = ProjectdocPageHelper
          .readOnlyMode(xhtmlContent, contentMarkerSupport);
      // Pages without the marker are ignored rather than treated as an error, so callers may pass
      // any page.
      if (!projectdocPageHelper.isProjectdocDocument(page)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(
              "Skipping to replace page '{}' ({}) since it is no projectdoc document.",
              page.getDisplayTitle(), Long.valueOf(page.getId()));
        }
        return null;
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Replacing projectdoc document '{}' ({}) in backend (AO) ...",
            page.getDisplayTitle(), Long.valueOf(page.getId()));
      }

      // Both stay null when diff logging is off, which keeps the extra uncached load out of the
      // normal path.
      ConfluenceDocument confluenceDocument;
      ProjectdocDocument oldDocument;
      if (DIFF_LOG.isInfoEnabled()) {
        confluenceDocument = new PageConfluenceDocument(page);
        PropertiesLoadContext loadContext =
            PropertiesLoadContext.createWithContext(conversionContext);
        // This is read before the replace below, because afterwards the store would return the new
        // state. The uncached call takes the stored entry rather than a cached copy.
        oldDocument = documentStore.getUncachedDocumentFor(spaceAdminCenter,
            this, confluenceDocument, loadContext);
      } else {
        confluenceDocument = null;
        oldDocument = null;
      }

      final ProjectdocDocument document = documentStore.replaceDocument(
          spaceAdminCenter, this, page, conversionContext);

      if (DIFF_LOG.isInfoEnabled()) {
        // The else branch logs the page as new whenever either side is null, not only when no old
        // entry existed.
        if (oldDocument != null && document != null) {
          final I18NBean i18n = new I18nServiceBean(i18nService);
          final ProjectdocDocumentDiffer differ =
              new ProjectdocDocumentDiffer(i18n,
                  createFragmentRenderer(spaceAdminCenter), conversionContext,
                  conversionContext);
          // Both sides wrap the same ConfluenceDocument, so the diff reflects only differences
          // between the two stored projectdoc documents.
          Diff diff = differ.diff(
              new PropertiesDocument(confluenceDocument, oldDocument),
              new PropertiesDocument(confluenceDocument, document));
          if (DIFF_LOG.isInfoEnabled()) {
            DIFF_LOG.info("Diff: " + diff);
          }
        } else if (DIFF_LOG.isInfoEnabled()) {
          DIFF_LOG.info("Diff: Document {} ({}) is new in AO.",
              page.getDisplayTitle(), Long.valueOf(page.getId()));
        }
      }

      return document;
    } catch (PersistenceException | ParseException e) {
      // Persistence and parse failures are logged with the page reference and rethrown unchanged,
      // so callers still see the original exception.
      if (LOG.isErrorEnabled()) {
        LOG.error("Cannot replace document " + PageUtils.toReferenceString(page)
            + ": " + e.getMessage(), e);
      }
      throw e;
    } catch (final RuntimeException e) {
      // Other runtime failures get a distinct message but are likewise rethrown, not swallowed.
      if (LOG.isErrorEnabled()) {
        LOG.error("Due to runtime exception cannot replace document "
            + PageUtils.toReferenceString(page) + ": " + e.getMessage(), e);
      }
      throw e;
    }
  }

  @Override
  @Nullable
  public ProjectdocDocument replaceDocumentReferences(
      final SpaceAdminCenter spaceAdminCenter, final Page page,
      final ProjectdocDocument document)
      throws ParseException, PersistenceException {
    // A null document only produces a debug message. The document passed in is returned as it is,
    // so this method creates nothing.
    if (document != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Handling references for projectdoc document '{}' ({}) ...",
            page.getDisplayTitle(), Long.valueOf(page.getId()));
      }
      // Uses the page's own space key as the default, unlike updateDocument(page), which takes the
      // space key from the conversion context.
      persistReferences(spaceAdminCenter, document, page);
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Projectdoc for page '{}' ({}) not found. References are not handled.",
            page.getDisplayTitle(), Long.valueOf(page.getId()));
      }
    }

    return document;
  }

  @Override
  @Nullable
  public ProjectdocDocument refreshDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext)
      throws ParseException, PersistenceException {
    final ProjectdocPageHelper projectdocPageHelper = ProjectdocPageHelper
        .readOnlyMode(xhtmlContent, contentMarkerSupport);
    if (!projectdocPageHelper.isProjectdocDocument(confluenceDocument.getPage()))
    {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Skipping to refresh page '{}' ({}) since it is no projectdoc document.",
            confluenceDocument.getDisplayTitle(),
            Long.valueOf(confluenceDocument.getId()));
      }
      return null;
    }

    // Read uncached. getUncachedDocumentFor repeats the marker check, which has already passed at
    // this point.
    final ProjectdocDocument document = getUncachedDocumentFor(spaceAdminCenter,
        confluenceDocument, conversionContext);

    if (document != null) {
      final PropertiesLoadContext loadContext =
          PropertiesLoadContext.createWithContext(conversionContext);
      // Invalidation uses the Confluence document's current version. The false flag and the load
      // context are passed straight through to the management service.
      documentManagementService.invalidateDocument(
          confluenceDocument.getVersion(), false, spaceAdminCenter, this,
          document, confluenceDocument, loadContext);

      // refreshReferences uses doPersist false, so page references stay untouched and the name
      // reference is built but not stored. A refresh therefore writes to neither reference store.
      refreshReferences(spaceAdminCenter, document, confluenceDocument.getPage(),
          conversionContext.getSpaceKey());
    } else {
      final long pageId = confluenceDocument.getId();
      // It is safe to assume that a projectdoc document should be present as
      // the check before was okay. Hence, the cache state is invalid.
      RequestThreadLocal.invalidateCache(pageId);
    }

    return document;
  }

  @Override
  public ProjectdocDocument rewriteDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext)
      throws ParseException, PersistenceException {
    // Skips the marker check done by the read methods and leaves references untouched; the store
    // is forced to write the document again.
    return documentStore.forceRewriteDocument(spaceAdminCenter, this,
        confluenceDocument, conversionContext);
  }

  @Override
  public TemplatePlaceholderReplacerCreator createTemplatePlaceholderReplacerCreator(
      final SpaceAdminCenter spaceAdminCenter) {
    // Hands over the same collaborators this manager holds, plus the manager itself.
    return new TemplatePlaceholderReplacerCreator(bootstrapManager,
        xhtmlContent, user, i18nService, spaceAdminCenter, spaceManager,
        pageManager, attachmentManager, this);
  }

  @Override
  @Nullable
  public ProjectdocDocument updateDocument(
      final SpaceAdminCenter spaceAdminCenter, final Page page,
      final ConversionContext conversionContext)
      throws ParseException, PersistenceException {
    final ProjectdocPageHelper projectdocPageHelper = ProjectdocPageHelper
        .readOnlyMode(xhtmlContent, contentMarkerSupport);
    // Pages without the marker return null before the store is asked, so no entity is written for
    // them.
    if (!projectdocPageHelper.isProjectdocDocument(page)) {
      return null;
    }
    final ProjectdocDocument document = documentStore.updateDocument(
        spaceAdminCenter, this, page, conversionContext);
    if (document != null) {
      // The conversion context's space key, which may differ from the page's, is the default for
      // resolving references.
      persistReferences(spaceAdminCenter, document, page,
          conversionContext.getSpaceKey());
    }

    return document;
  }

  @Override
  public void updateDocument(final SpaceAdminCenter spaceAdminCenter,
      final PropertiesDocument propertiesDocument) {
    // No marker check here; the caller hands in a PropertiesDocument that is already loaded.
    final ProjectdocDocument document = documentStore
        .updateDocument(spaceAdminCenter, this, propertiesDocument);
    if (document != null) {
      // When getPage() returns null, persistReferences passes on a null default space key.
      persistReferences(spaceAdminCenter, document, propertiesDocument.getPage());
    }
  }

  @Override
  public void updateChanges(final SpaceAdminCenter spaceAdminCenter,
      final Diff diff) {
    // Only the new side of the diff feeds the reference update; the old side is used by the store
    // alone.
    documentStore.updateChanges(diff);
    final Page newPage = diff.getNewDocument().getPage();
    persistReferences(spaceAdminCenter, diff.getNewDocument()
        .getProjectdocDocument(), newPage);
  }

  @Override
  public boolean deleteDocument(final long documentId) {
    // References are removed before the document, whether or not the store then finds a document
    // to delete. The returned flag reflects only the store's answer.
    deleteReferences(documentId);
    return documentStore.deleteDocument(documentId);
  }

  @Override
  public List<PropertiesDocument> getDocuments(
      final SpaceAdminCenter spaceAdminCenter,
      PropertiesLoadContext loadContext, final Iterable<Page> pages) {
    // No marker check here; the whole iterable goes to the store in one call.
    return documentStore.getCachedDocuments(spaceAdminCenter, this, loadContext,
        pages);
  }

  @Override
  public void loadDocumentsToCache(final SpaceAdminCenter spaceAdminCenter,
      final PropertiesLoadContext loadContext, final Iterable<Page> pages) {
    // Takes the same inputs as getDocuments but returns nothing.
    documentStore.loadDocumentsToCache(spaceAdminCenter, this, loadContext,
        pages);
  }

  @Override
  public ProjectdocDocument getDocumentFor(
      final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument delegateConfluenceDocument,
      final ConversionContext conversionContext) {
    // Converts the rendering context into a load context and delegates to the overload below,
    // which does the null and marker checks.
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    return getDocumentFor(spaceAdminCenter, delegateConfluenceDocument,
        loadContext);
  }

  @Override
  @Nullable
  public ProjectdocDocument getDocumentFor(
      final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) {
    // A null document is answered with null rather than an exception, as in the other lookups.
    if (confluenceDocument == null) {
      return null;
    }

    final ProjectdocPageHelper projectdocPageHelper = ProjectdocPageHelper
        .readOnlyMode(xhtmlContent, contentMarkerSupport);
    if (!projectdocPageHelper.isProjectdocDocument(confluenceDocument.getPage()))
    {
      return null;
    }

    // The cached lookup; the uncached variants below go to the store's uncached reads instead.
    return documentStore.getCachedDocumentFor(spaceAdminCenter, this,
        confluenceDocument, loadContext);
  }

  @Override
  @Nullable
  public ProjectdocDocument getUncachedDocumentFor(
      final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext) {
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    return getUncachedDocumentFor(spaceAdminCenter, confluenceDocument,
        loadContext);
  }

  @Nullable
  @Override
  public ProjectdocDocument readUncachedDocumentFully(
      final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext) {
    // Null input and pages without the marker both yield null before any store access.
    if (confluenceDocument == null) {
      return null;
    }

    final ProjectdocPageHelper projectdocPageHelper = ProjectdocPageHelper
        .readOnlyMode(xhtmlContent, contentMarkerSupport);
    if (!projectdocPageHelper.isProjectdocDocument(confluenceDocument.getPage()))
    {
      return null;
    }

    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    // Unlike getUncachedDocumentFor, this calls the store's readUncachedDocument and declares no
    // exception.
    return documentStore.readUncachedDocument(spaceAdminCenter, this,
        confluenceDocument, loadContext);
  }

  @Override
  @Nullable
  public ProjectdocDocument getUncachedDocumentFor(
      final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) throws PersistenceException {
    // The same null and marker guards as the cached lookup, in the same order, so a missing
    // document never reaches the store.
    if (confluenceDocument == null) {
      return null;
    }

    final ProjectdocPageHelper projectdocPageHelper = ProjectdocPageHelper
        .readOnlyMode(xhtmlContent, contentMarkerSupport);
    if (!projectdocPageHelper.isProjectdocDocument(confluenceDocument.getPage()))
    {
      return null;
    }

    return documentStore.getUncachedDocumentFor(spaceAdminCenter, this,
        confluenceDocument, loadContext);
  }

  @Override
  public boolean hasProjectdocDocument(
      final SpaceAdminCenter spaceAdminCenter,
      final ConfluenceDocument confluenceDocument)
      throws PersistenceException {
    // Null documents and pages without the marker both answer false without consulting the store.
    if (confluenceDocument == null) {
      return false;
    }

    final ProjectdocPageHelper projectdocPageHelper = ProjectdocPageHelper
        .readOnlyMode(xhtmlContent, contentMarkerSupport);
    if (!projectdocPageHelper.isProjectdocDocument(confluenceDocument.getPage()))
    {
      return false;
    }

    return documentStore.hasProjectdocDocument(spaceAdminCenter, this,
        confluenceDocument);
  }

  private void persistReferences(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocument propertiesDocument, final Page page) {
    // The default space key comes from the page itself, or is null when there is no page.
    final String defaultSpaceKey = page != null ? page.getSpaceKey() : null;
    final boolean doPersist = true;
    handleReferences(doPersist, spaceAdminCenter, propertiesDocument, page,
        defaultSpaceKey);
  }

  private void persistReferences(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocument propertiesDocument, final Page page,
      final String defaultSpaceKey) {
    final boolean doPersist = true;
    handleReferences(doPersist, spaceAdminCenter, propertiesDocument, page,
        defaultSpaceKey);
  }

  private void refreshReferences(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocument propertiesDocument, final Page page,
      final String defaultSpaceKey) {
    // Refresh path: page references are left alone, and name references are built without being
    // stored.
    final boolean doPersist = false;
    handleReferences(doPersist, spaceAdminCenter, propertiesDocument, page,
        defaultSpaceKey);
  }

  private void handleReferences(final boolean doPersist,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocument document, final Page page,
      final String defaultSpaceKey) {
    // Wraps the raw page with the chosen default space key, so both reference handlers work on the
    // same PropertiesDocument.
    final ConfluenceDocument confluenceDocument =
        new PageConfluenceDocument(page, defaultSpaceKey);
    final PropertiesDocument propertiesDocument =
        new PropertiesDocument(confluenceDocument, document);
    handleReferences(doPersist, spaceAdminCenter, propertiesDocument);
    // Runs regardless of doPersist, which only controls the store call inside. Page references, by
    // contrast, are skipped entirely when doPersist is false.
    handleNameReferences(doPersist, spaceAdminCenter, propertiesDocument);
  }

  private void handleReferences(final boolean doPersist,
      final SpaceAdminCenter spaceAdminCenter,
      final PropertiesDocument propertiesDocument) {
    if (doPersist) {
      final Page page = propertiesDocument.getPage();
      if (page != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Start handling references for page '{}'({}) ...",
              page.getDisplayTitle(), Long.valueOf(page.getId()));
        }
        try {
          // References are rendered in a fresh context built from the page, which is put into
          // administration mode before any rendering happens.
          final ConversionContext conversionContext =
              new DefaultConversionContext(page.toPageContext());
          AdministrationMode.setAdministrationContext(conversionContext);

          // Page references are derived from the stored XHTML body, together with the rendered
          // properties document.
          final String storageFragment = page.getBodyAsString();
          final FragmentRenderer renderer =
              createFragmentRenderer(spaceAdminCenter);
          final I18NBean i18n = new I18nServiceBean(i18nService);
          final RenderingPropertiesDocument document =
              RenderingPropertiesDocument.create(spaceAdminCenter, i18n,
                  propertiesDocument, conversionContext, renderer, this);
          final PageWithTargetingRefs refs = TransclusionHandler
              .calcPageReferences(pageManager, document, xhtmlContent,
                  conversionContext, storageFragment);

          if (LOG.isDebugEnabled()) {
            LOG.debug("Replacing references for for page '{}'({}): {}",
                page.getDisplayTitle(), Long.valueOf(page.getId()), refs);
          }

          // The full set of references for the page goes to the service in a single replace call.
          referencesService.replace(refs);
        } catch (final Throwable e) {
          // Any failure, errors included, is logged as a warning and swallowed, so the document
          // write that triggered it still completes.
          if (LOG.isWarnEnabled()) {
            LOG.warn("Cannot calculate and store the references for page '"
                + page.getId() + "': " + e.getMessage(), e);
          }
        }
      }
    }
  }

  @Override
  public void storeNameReferences(final SpaceAdminCenter spaceAdminCenter,
      final PropertiesDocument propertiesDocument) {
    // Public entry for storing a name reference from an already built PropertiesDocument; page
    // references are not touched.
    final boolean doPersist = true;
    handleNameReferences(doPersist, spaceAdminCenter, propertiesDocument);
  }

  @Override
  public void storeNameReferencesInFutureCache(
      final SpaceAdminCenter spaceAdminCenter,
      final PropertiesDocument propertiesDocument) {
    // Does the same computation as storeNameReferences, but with doPersist false: properties are
    // rendered and the NameRef is built, but nothing reaches nameRefStore here.
    final boolean doPersist = false;
    handleNameReferences(doPersist, spaceAdminCenter, propertiesDocument);
  }

  private void handleNameReferences(final boolean doPersist,
      final SpaceAdminCenter spaceAdminCenter,
      final PropertiesDocument propertiesDocument) {
    final ProjectdocDocument projectdocDocument =
        propertiesDocument.getProjectdocDocument();
    // The name reference is keyed by this id, which is taken from the projectdoc document, not
    // from the page.
    final long documentId = projectdocDocument.getConfluenceDocumentId();
    final String spaceKey = propertiesDocument.getSpaceKey();

    // Without a space key nothing is rendered or stored; only the warning at the end is written.
    if (StringUtils.isNotBlank(spaceKey)) {
      final I18NBean i18n = new I18nServiceBean(i18nService);
      // Property labels are localized, so the lookup keys come from i18n texts rather than fixed
      // strings.
      final String nameName = i18n.getText("projectdoc.doctype.common.name");
      final DocumentProperty nameProperty =
          propertiesDocument.getProperty(nameName);
      final String doctypeName =
          i18n.getText("projectdoc.doctype.common.doctype");
      final DocumentProperty doctypeProperty =
          propertiesDocument.getProperty(doctypeName);
      final String shortNameName =
          i18n.getText("projectdoc.doctype.common.shortName");
      final DocumentProperty shortNameProperty =
          propertiesDocument.getProperty(shortNameName);
      final String identifierName =
          i18n.getText("projectdoc.doctype.common.identifier");
      final DocumentProperty identifierProperty =
          propertiesDocument.getProperty(identifierName);

      // Requires the doctype and at least one naming property; otherwise the document is skipped
      // without a message. Example: doctype present, name absent and identifier present passes
      // this test, but the null name below then leads to the missing-name warning with a null
      // value type.
      if (doctypeProperty != null && (nameProperty != null
          || shortNameProperty != null || identifierProperty != null))
      {
        final ConversionContext conversionContext =
            propertiesDocument.createContext();
        final FragmentRenderer renderer =
            createFragmentRenderer(spaceAdminCenter);

        // Rendering also normalizes the value. Only name and doctype decide whether a reference is
        // built; short name and identifier may stay null.
        final String name = nameProperty != null
            ? nameProperty.renderAndSetReturnNormalized(conversionContext,
                renderer)
            : null;

        if (StringUtils.isNotBlank(name)) {
          final String doctype = doctypeProperty
              .renderAndSetReturnNormalized(conversionContext, renderer);
          if (StringUtils.isNotBlank(doctype)) {
            final String shortName = shortNameProperty != null
                ? shortNameProperty.renderAndSetReturnNormalized(conversionContext, renderer)
                : null;
            final String identifier = identifierProperty != null
                ? identifierProperty.renderAndSetReturnNormalized(conversionContext, renderer)
                : null;

            // Built in both modes; only the doPersist check decides whether it is stored.
            final NameRef nameRef = NameRef.create(spaceKey, doctype, name,
                shortName, identifier, documentId);
            if (doPersist) {
              nameRefStore.store(nameRef);
            }
          } else {
            // nameProperty is non-null here, because the name rendered to a non-blank value, so
            // its value type can be read directly.
            logNameRefIssue("Cannot store name reference for document {} due to missing doctype ({}):\n"
                    + "{}\n"
                    + "The doctype may be recalculated in a later step and therefore be fixed. "
                    + "It is recommended to check the referenced document when the process has completed.",
                propertiesDocument, spaceKey, doctypeProperty, nameProperty,
                shortNameProperty, identifierProperty,
                nameProperty.getValueType());
          }
        } else {
          // This branch is reached with a null nameProperty when only the short name or identifier
          // exists, hence the null-safe value type.
          logNameRefIssue("Cannot store name reference for document {} due to missing name ({}):\n"
                  + "{}\n"
                  + "The name may be recalculated in a later step and therefore be fixed. "
                  + "It is recommended to check the referenced document when the process has completed.",
              propertiesDocument, spaceKey, doctypeProperty, nameProperty,
              shortNameProperty, identifierProperty,
              nameProperty != null ? nameProperty.getValueType() : null);
        }
      }
    } else {
      // The warning names the ConfluenceDocument implementation and appends the cytetix stack
      // trace, to show which caller supplied a document without a space key.
      if (LOG.isWarnEnabled()) {
        LOG.warn("Cannot store name reference for document {} "
                + "(referenced by Confluence Document type '{}') due to missing space key. "
                + "The space key may be recalculated in a later step and therefore be fixed. "
                + "It is recommended to check the referenced document when the process has completed.\n"
                + "{}",
            PageUtils.toReferenceString(propertiesDocument.getPage()),
            propertiesDocument.getConfluenceDocument().getClass().getName(),
            LoggingUtils.getCytetixStackTrace());
      }
    }
  }

  private void logNameRefIssue(final String messageTemplate,
      final PropertiesDocument propertiesDocument, final String spaceKey,
      final DocumentProperty doctypeProperty,
      @Nullable final DocumentProperty nameProperty,
      final DocumentProperty shortNameProperty,
      final DocumentProperty identifierProperty,
      @Nullable final DocumentPropertyValueType propertyValueType) {
    if (LOG.isWarnEnabled()) {
      // The array fills the three placeholders in order: document id, value type, then the
      // rendered property block.
      LOG.warn(messageTemplate,
          new Object[] { Long.valueOf(propertiesDocument.getDocumentId()),
          propertyValueType, renderNameRefInfo(spaceKey, doctypeProperty,
              nameProperty, shortNameProperty, identifierProperty) });
    }
  }

  /**
   * Property values are appended through their toString, and null ones appear as the text null.
   * The cytetix stack trace is appended at the end.
   */
  private static Object renderNameRefInfo(final String spaceKey,
      final DocumentProperty doctypeProperty,
      @Nullable final DocumentProperty nameProperty,
      final DocumentProperty shortNameProperty,
      final DocumentProperty identifierProperty) {
    // Each label sits on its own line with its value on the line below, which gives a fixed layout
    // in the log.
    final StringBuilder buffer = new StringBuilder(256);
    buffer.append("  Space Key :\n").append(spaceKey)
        .append("\n  Doctype   :\n").append(doctypeProperty);
    buffer
        .append("\n  Name      :\n").append(nameProperty)
        .append("\n  Short Name:\n").append(shortNameProperty)
        .append("\n  Identifier:\n").append(identifierProperty)
        .append('\n');
    LoggingUtils.renderCytetixStackTrace(buffer);
    return buffer.toString();
  }

  private void deleteReferences(final long documentId) {
    // Both reference stores are cleared by the same document id; deleteDocument removes the
    // document itself separately.
    referencesService.remove(documentId);
    nameRefStore.delete(documentId);
  }

  // ******************************************************************
  // TOOLS
  // ******************************************************************

  @Override
  public DeepLinkRenderer createDeepLinkRenderer(
      final SelectedPropertyPath.PathContext pathContext,
      final PropertiesDocument document,
      final ConversionContext conversionContext, final Set<String> refs) {
    // The renderer is built for the space admin center taken from the path context, not from a
    // separate argument.
    final SpaceAdminCenter spaceAdminCenter = pathContext.getSpaceAdminCenter();
    final FragmentRenderer renderer = createFragmentRenderer(spaceAdminCenter);
    final DeepLinkRenderer deepLinkRenderer =
        new DeepLinkRenderer(document, conversionContext, pathContext, renderer,
            refs);
    return deepLinkRenderer;
  }

  @Override
  public List<NameRef> findNameReferences(final NameRefQuery query) {
    // Reads straight from the name-reference store, with no marker or space check.
    return nameRefStore.find(query);
  }

  // ******************************************************************
  // PRIVATE API
  // ******************************************************************

  private FragmentRenderer createFragmentRenderer(
      final SpaceAdminCenter spaceAdminCenter) {
    // A new renderer is created on every call, with this manager passed in as the document
    // service.
    return new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
        i18nService, pageManager, attachmentManager, xhtmlContent, this);
  }

  @Override
  public void clearCaches() {
    // Delegates to the store's clearTables; the request-level cache in RequestThreadLocal is not
    // touched here.
    documentStore.clearTables();
  }
}
