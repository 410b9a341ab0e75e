package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceProjectdocDocumentParser;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyTracker;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.ProjectdocLongRunningTaskContext;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the current persisted properties for a document.
 */
public class RequestTimeDocumentFetcher {

  // ---&nbsp;Members------------------------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(RequestTimeDocumentFetcher.class);

  private final I18nService i18nService;

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final AttachmentManager attachmentManager;

  private final ProjectdocDocumentService projectdocService;

  private final XhtmlContentHandler xhtmlContent;

  private final FragmentRenderer renderer;

  private final ProjectdocPageHelper projectdocPageHelper;

  // ---&nbsp;Constructors-------------------------------------------------------------------------

  /**
   * The default constructor for dependency injection.
   *
   * @param i18nService
   *          the service for i18n messages.
   * @param spaceAdminCenter
   *          the administrator configuration of spaces.
   * @param spaceManager
   *          the manager for Confluence spaces.
   * @param pageManager
   *          the manager for Confluence pages.
   * @param attachmentManager
   *          the helper that can work with attachments.
   * @param projectdocService
   *          the service to use to persist and query projectdoc information.
   * @param renderer
   *          the renderer for fragments.
   * @param contentMarkerSupport
   *          allows for detection of projectdoc markers.
   * @param xhtmlContent
   *          the helper for XHTML content.
   */
  public RequestTimeDocumentFetcher(final I18nService i18nService,
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final ProjectdocDocumentService projectdocService,
      final FragmentRenderer renderer,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final XhtmlContentHandler xhtmlContent) {
    this.i18nService = i18nService;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.projectdocService = projectdocService;
    this.renderer = renderer;
    this.xhtmlContent = xhtmlContent;

    // The helper is created in read-only mode, so checking for projectdoc markers does not change
    // the page.
    this.projectdocPageHelper = ProjectdocPageHelper.readOnlyMode(xhtmlContent,
        contentMarkerSupport);
  }

  // ---&nbsp;Business----------------------------------------------------------------------------

  /**
   * Fetches the document from the persistence layer.
   *
   * @param confluenceDocument
   *          the document retrieved from the search engine.
   * @param loadContext
   *          the context in which the document is loaded (with request).
   * @return the properties retrieved from persistence, or {@code null} if the
   *         document is not a projectdoc document.
   */
  @Nullable
  public PropertiesDocument fetchDocument(
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) {
    ProjectdocDocument document;
    // Drafts skip the marker check and the persisted cache entirely; they are always parsed on the
    // fly.
    if (!confluenceDocument.isDraft()) {
      final boolean handleAsProjectdoc = projectdocPageHelper
          .isProjectdocDocument(confluenceDocument.getContentEntityObject());
      // Content without projectdoc markers yields null and is not parsed at all.
      if (handleAsProjectdoc) {
        document = projectdocService.getDocumentFor(spaceAdminCenter,
            confluenceDocument, loadContext);
        // A cache miss on projectdoc content falls back to parsing, so the caller still receives a
        // document.
        if (document == null) {
          // Outside a long-running task a cache miss is unexpected, so it is logged as a warning
          // with the call stack; inside one it is logged at debug level only.
          if (!ProjectdocLongRunningTaskContext.isLongRunningTaskContext()) {
            if (LOG.isWarnEnabled()) {
              LOG.warn(
                  "Cannot find document projectdoc document cache to fetch {}. Reading it on-the-fly."
                      + " Probably the cache infrastructure needs to be reestablished?"
                      + " Here is the app's call stack: {}",
                  PageUtils.toReferenceString(confluenceDocument
                      .getContentEntityObject()),
                  LoggingUtils.getCytetixStackTrace());
            }
          } else if (LOG.isDebugEnabled()) {
            LOG.debug(
                "When running in rebuilder context: Cannot find document projectdoc document cache to fetch {}. Reading it on-the-fly."
                    + " Probably the cache infrastructure needs to be reestablished?"
                    + " Here is the app's call stack: {}",
                PageUtils.toReferenceString(confluenceDocument
                    .getContentEntityObject()),
                LoggingUtils.getCytetixStackTrace());
          }
          // The parsed result is not written back to the cache; the next request misses again
          // until the cache is rebuilt.
          document = parseAtRequestTime(confluenceDocument, loadContext);
        }
      } else {
        document = null;
      }
    } else {
      document = parseAtRequestTime(confluenceDocument, loadContext);
    }

    // Null here covers non-projectdoc content and any null returned by the parser.
    if (document == null) {
      return null;
    } else {
      return new PropertiesDocument(confluenceDocument, document);
    }
  }

  /**
   * Parses the document at request time, keeping rendered results in memory
   * only.
   *
   * @param confluenceDocument
   *          the document retrieved from the search engine.
   * @param loadContext
   *          the context in which the document is loaded (with request).
   * @return the properties retrieved from markers, or {@code null} if no
   *         document is given.
   */
  @Nullable
  public ProjectdocDocument parseAtRequestTime(
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) {
    // A null document gives null rather than an exception.
    if (confluenceDocument != null) {
      // The tracker keeps properties in memory only, keyed by the document's ID, title and space
      // key.
      final PropertyTracker tracker = InMemoryPropertyTracker.create(
          confluenceDocument.getId(), confluenceDocument.getDisplayTitle(),
          confluenceDocument.getSpaceKey());
      // Tells the parser to keep rendered results in memory and not persist them.
      final boolean renderOnlyInMemory = true;

      final ConfluenceProjectdocDocumentParser parser = new ConfluenceProjectdocDocumentParser(
          spaceAdminCenter, spaceManager, pageManager, attachmentManager,
          i18nService, confluenceDocument, projectdocService, renderer,
          xhtmlContent, renderOnlyInMemory);
      final ProjectdocDocument document = parser.parse(tracker, loadContext);
      return document;
    } else {
      return null;
    }
  }
}
