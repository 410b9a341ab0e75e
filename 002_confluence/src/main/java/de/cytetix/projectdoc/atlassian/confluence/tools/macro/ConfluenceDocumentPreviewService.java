/*
 * Builds the `RenderingPropertiesDocument` for the page currently being rendered. In preview mode
 * for a signed-in user, the first rendering of a page loads that user's draft and stores the
 * result in the request cache; later renderings in the same request reuse the cached document.
 * Otherwise, or when that path yields nothing, the page body is parsed. All work runs with the
 * future request cache switched on. The `finally` block restores the caller's setting, clears the
 * future cache when this call enabled it, and disposes the request thread-local when one was
 * returned.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererService;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.persistence.RequestTimeDocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DraftConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nServiceBean;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import javax.annotation.Nullable;

public class ConfluenceDocumentPreviewService implements DocumentPreviewService {
  // ********************************* Fields *********************************

  private final SpaceAdminCenter spaceAdminCenter;
  private final DraftManager draftManager;
  private final ProjectdocDocumentService projectdocDocumentService;
  private final FragmentRendererService renderer;
  private final RequestTimeDocumentFetcher requestTimeDocumentFetcher;
  private final I18nService i18nService;

  // **************************** Initialization ******************************

  public ConfluenceDocumentPreviewService(final SpaceManager spaceManager, final PageManager pageManager,
      final DraftManager draftManager, final AttachmentManager attachmentManager, final I18nService i18nService,
      final SpaceAdminCenter spaceAdminCenter, final ProjectdocDocumentService projectdocDocumentService, final FragmentRendererService renderer, final ProjectdocMarkerSupport contentMarkerSupport,
      final XhtmlContentHandler xhtmlContent) {
    this.spaceAdminCenter = spaceAdminCenter;
    this.draftManager = draftManager;
    this.projectdocDocumentService = projectdocDocumentService;
    this.renderer = renderer;
    this.i18nService = i18nService;

    // Built once from the same collaborators and reused for every request to parse document
    // properties at render time.
    requestTimeDocumentFetcher = new RequestTimeDocumentFetcher(i18nService, spaceAdminCenter,
        spaceManager, pageManager, attachmentManager, projectdocDocumentService, renderer,
        contentMarkerSupport, xhtmlContent);
  }

  // ********************************* API ************************************

  @Override
  @Nullable
  public RenderingPropertiesDocument providePreviewDocument(final ConversionContext conversionContext) {
    // Wraps the plain Confluence context so that both entry points share one implementation.
    return providePreviewDocument(new ProjectdocConversionContext(conversionContext));
  }

  @Override
  @Nullable
  public RenderingPropertiesDocument providePreviewDocument(final ProjectdocConversionContext conversionContext) {
    final ContentEntityObject entity = conversionContext.getEntity();
    final long currentPageId = entity.getId();

    // `ensureCache` installs the per-request cache that `getCache` reads next; a non-null return
    // is disposed of in the `finally` block.
    final RequestThreadLocal requestThreadLocal = RequestThreadLocal.ensureCache(conversionContext);
    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    final I18NBean i18n = new I18nServiceBean(i18nService);

    // The previous flag is saved so that nested calls leave the outer caller's cache mode intact.
    final boolean oldUseFutureRequestCache = cache.isFutureRequestCacheInUse();
    try {
      cache.useFutureRequestCache(true);

      if (conversionContext.isPreview()) {
        final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
        if (user != null) {
          // Only the first preview rendering of a page in a request reads the draft; its parsed
          // document is then cached under that page id.
          if (!cache.isPreview(currentPageId)) {
            // The draft is looked up by page id, user name, the "page" type and the space key; a
            // null draft makes `calcConfluenceDocument` use the page body instead.
            final Draft draft = draftManager.findDraft(currentPageId,
                user.getName(), "page", conversionContext.getSpaceKey());
            final ConfluenceDocument currentConfluenceDocument = calcConfluenceDocument(entity, draft, conversionContext.getSpaceKey());
            if (null != currentConfluenceDocument) {
              final ProjectdocDocument projectdocDocument = fetchDocument(currentConfluenceDocument,
                  conversionContext);
              if (null != projectdocDocument) {
                cache.add(projectdocDocument);
                final PropertiesDocument propertiesDocument = new PropertiesDocument(currentConfluenceDocument,
                    projectdocDocument);
                return RenderingPropertiesDocument.create(spaceAdminCenter, i18n,
                    propertiesDocument, conversionContext, renderer, projectdocDocumentService);
              }
            }
          } else {
            final ProjectdocDocument projectdocDocument = cache.get(currentPageId);
            if (null != projectdocDocument) {
              // The properties come from the cache, but the Confluence document is built from the
              // page body, not from the draft.
              final ConfluenceDocument currentConfluenceDocument = calcConfluenceDocument(entity, null, conversionContext.getSpaceKey());
              final PropertiesDocument propertiesDocument = new PropertiesDocument(currentConfluenceDocument,
                  projectdocDocument);
              return RenderingPropertiesDocument.create(spaceAdminCenter, i18n,
                  propertiesDocument, conversionContext, renderer, projectdocDocumentService);
            }
          }
        }
      }

      // Reached outside preview mode, without a signed-in user, or when the preview path produced
      // no document.
      final ConfluenceDocument currentConfluenceDocument = calcConfluenceDocument(entity, null, conversionContext.getSpaceKey());
      final ProjectdocDocument projectdocDocument = fetchDocument(currentConfluenceDocument, conversionContext);

      if (null == projectdocDocument) {
        return null;
      }

      // Only non-preview documents are cached, and only when the caller had not enabled the future
      // cache. The flag is switched back first, so the document is added under the caller's cache
      // mode.
      if (!projectdocDocument.isPreview() && !oldUseFutureRequestCache) {
        cache.useFutureRequestCache(oldUseFutureRequestCache);
        cache.add(projectdocDocument);
      }

      final PropertiesDocument propertiesDocument = new PropertiesDocument(currentConfluenceDocument,
          projectdocDocument);
      return RenderingPropertiesDocument.create(spaceAdminCenter, i18n, propertiesDocument,
          conversionContext, renderer, projectdocDocumentService);
    } finally {
      cache.useFutureRequestCache(oldUseFutureRequestCache);
      if (!oldUseFutureRequestCache) {
        // Future entries are cleared only by the call that enabled the future cache, so nested
        // calls do not discard the outer call's entries.
        cache.clearFutureCache();
      }

      if (requestThreadLocal != null) {
        requestThreadLocal.dispose();
      }
    }
  }

  @Nullable
  private static ConfluenceDocument calcConfluenceDocument(final ContentEntityObject entity, @Nullable final Draft draft, final String spaceKey) {
    final ConfluenceDocument confluenceDocument;
    if (entity instanceof Page) {
      final Page page = (Page) entity;
      if (draft != null) {
        final String body = draft.getBodyAsString();
        confluenceDocument = new DraftConfluenceDocument(body, draft, draft.getDraftSpaceKey(), true);
      } else {
        final String body = entity.getBodyAsString();
        confluenceDocument = new PageConfluenceDocument(body, page, spaceKey, true);
      }
    } else {
      confluenceDocument = null;
    }
    return confluenceDocument;
  }

  @Nullable
  private ProjectdocDocument fetchDocument(final ConfluenceDocument confluenceDocument, final ConversionContext conversionContext) {
    final PropertiesLoadContext loadContext = PropertiesLoadContext.createWithContext(conversionContext);
    return requestTimeDocumentFetcher.parseAtRequestTime(confluenceDocument, loadContext);
  }
}
