/*
 * Reacts to Confluence page events by updating the fragment and reference caches of
 * ProjectdocPageFragmentsService. Creation only records which pages the new page transcludes.
 * Update and restore share one path: it first invalidates cached fragments when the space has
 * fragment caching on, then recomputes those references. Trashing removes the page and invalidates
 * every page that transcludes it. References are computed by resolving the page to a projectdoc
 * document, wrapping it in a RenderingPropertiesDocument with a freshly built renderer, and
 * handing it with the page's storage body to TransclusionHandler. Pages without a projectdoc
 * document get no reference update.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragments;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nServiceBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.refs.PageWithTargetingRefs;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to changes in a page and updates cached refs.
 */
public class ProjectdocFragmentCachedPageListenerServiceImpl
    implements ProjectdocFragmentCachedPageListenerService
{
  // ********************************* Fields *********************************

  /** The logger for this class. */
  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectdocFragmentCachedPageListenerServiceImpl.class);

  /**
   * Keeps track of page refs and their fragments.
   */
  private final ProjectdocPageFragmentsService fragmentService;

  /**
   * Collaborators used to build a renderer for every event and to compute page references.
   */
  private final PageManager pageManager;
  private final XhtmlContentHandler xhtmlContentNoMetrics;
  private final SpaceAdminCenter spaceAdminCenter;
  private final ProjectdocDocumentService documentService;
  private final SpaceManager spaceManager;
  private final AttachmentManager attachmentManager;
  private final ProjectdocUser user;
  private final I18nService i18nService;

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  public ProjectdocFragmentCachedPageListenerServiceImpl(
      final ProjectdocPageFragmentsService fragmentService,
      final PageManager pageManager,
      final XhtmlContentHandler xhtmlContent,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final SpaceManager spaceManager,
      final AttachmentManager attachmentManager,
      final ProjectdocUser user,
      final I18nService i18nService)
  {
    this.fragmentService = fragmentService;
    this.pageManager = pageManager;
    this.xhtmlContentNoMetrics = xhtmlContent;
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.spaceManager = spaceManager;
    this.attachmentManager = attachmentManager;
    this.user = user;
    this.i18nService = i18nService;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  @Override
  public void onPageCreated(final PageCreateEvent event)
  {
    // Dumping the cache walks both stores, so the string is built only when debug logging is on.
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Fragment Cache before created:\n" + fragmentService.toString());
    }

    final ContentEntityObject entity = event.getContent();
    // Content that is not a Page is ignored, leaving both caches as they were.
    if (entity instanceof Page)
    {
      final ConversionContext conversionContext =
          new DefaultConversionContext(entity.toPageContext());
      // The storage-format body goes to the reference calculation along with the rendered
      // document.
      final String storageFragment = entity.getBodyAsString();

      final FragmentRenderer renderer = createRenderer();

      final Page page = (Page) entity;
      final ConfluenceDocument confluenceDocument =
          new PageConfluenceDocument(page);
      final ProjectdocDocument projectdocDocument =
          documentService.getDocumentFor(spaceAdminCenter, confluenceDocument,
              conversionContext);
      // A page that does not resolve to a projectdoc document gets no reference entry. Create
      // never clears fragments and only records references.
      if (null != projectdocDocument)
      {
        final I18NBean i18n = new I18nServiceBean(i18nService);
        final RenderingPropertiesDocument document =
            RenderingPropertiesDocument.create(spaceAdminCenter, i18n,
                confluenceDocument, projectdocDocument, conversionContext,
                renderer, documentService);
        final PageWithTargetingRefs refs =
            TransclusionHandler.calcPageReferences(pageManager, document,
                xhtmlContentNoMetrics, conversionContext, storageFragment);
        // Only the page's outgoing references are stored here; fragment caches are left untouched.
        fragmentService.replacePage(refs);
      }
      else if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "Cannot replace refs on create since document '{}' for page with id {} cannot be found.",
            page.getDisplayTitle(), Long.valueOf(entity.getId()));
      }
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Fragment Cache after created:\n" + fragmentService.toString());
    }
  }

  @Override
  public void onPageUpdate(final PageUpdateEvent event)
  {
    handlePageUpdate(event);
  }

  @Override
  public void onPageRestore(final PageRestoreEvent event)
  {
    handlePageUpdate(event);
  }

  /**
   * Update and restore take the same path: invalidate fragments if caching is on, then recompute
   * the page's references.
   */
  private void handlePageUpdate(final ContentEvent event)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Fragment Cache before update:\n" + fragmentService.toString());
    }

    final ContentEntityObject entity = event.getContent();
    if (entity instanceof Page)
    {
      final Page page = (Page) entity;
      final I18NBean i18n = new I18nServiceBean(i18nService);
      clearCache(i18n, page);
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Fragment Cache after update:\n" + fragmentService.toString());
    }
  }

  private void clearCache(final I18NBean i18n, final Page page)
  {
    final PageContext pageContext = page.toPageContext();
    final ConversionContext conversionContext =
        new DefaultConversionContext(pageContext);
    // The space console decides per space whether fragment caching is on. When it is off, clearing
    // is skipped but references are still recomputed below.
    SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);
    final FragmentCachingContext fragmentCachingContext =
        new FragmentCachingContext(console);

    if (fragmentCachingContext.useFragmentCaching())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Clearing fragments cache for page:" + page.getId());
      }
      // Invalidation runs before the references are replaced, so the backward walk uses the
      // reference entries stored before this update.
      fragmentService.clearFragmentsFor(page.getId());
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cleared cache for page:" + page.getId());
      }
    }

    final String storageFragment = page.getBodyAsString();

    final FragmentRenderer renderer = createRenderer();

    final ConfluenceDocument confluenceDocument =
        new PageConfluenceDocument(page);
    final ProjectdocDocument projectdocDocument =
        documentService.getDocumentFor(spaceAdminCenter, confluenceDocument,
            conversionContext);
    // When no projectdoc document is found, the page's previous reference entry stays in place.
    if (null != projectdocDocument)
    {
      final RenderingPropertiesDocument document =
          RenderingPropertiesDocument.create(spaceAdminCenter, i18n,
              confluenceDocument, projectdocDocument, conversionContext,
              renderer, documentService);
      final PageWithTargetingRefs refs =
          TransclusionHandler.calcPageReferences(pageManager, document,
              xhtmlContentNoMetrics, conversionContext, storageFragment);
      fragmentService.replacePage(refs);
    }
    else if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Cannot replace refs on clear cache since document for page with id {} cannot be found.",
          Long.valueOf(page.getId()));
    }
  }

  /**
   * A new renderer is created on each call from the same collaborators.
   */
  private PropertiesDocumentCreator createRenderer()
  {
    return new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
        i18nService, pageManager, attachmentManager, xhtmlContentNoMetrics,
        documentService);
  }

  @Override
  public void onPageDelete(final PageTrashedEvent event)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Fragment Cache before delete:\n" + fragmentService.toString());
    }
    // There is no Page check here, so the id of any trashed content is handed to removePage.
    final long pageId = event.getContent().getId();
    fragmentService.removePage(pageId);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Fragment Cache after delete:\n" + fragmentService.toString());
    }
  }
}
