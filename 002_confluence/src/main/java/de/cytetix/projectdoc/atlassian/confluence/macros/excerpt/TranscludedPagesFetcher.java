package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.LinkUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceId;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.CheckUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.PageFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionPathRecursionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Fetches the pages for a document title.
 */
public class TranscludedPagesFetcher
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  @Nullable
  private final ProjectdocDocumentService projectdocDocumentService;

  private final FragmentRenderer fragmentRenderer;

  private final PageFetcher pageFetcher;

  private final I18NBean i18n;

  // ****************************** Initialization ****************************

  public TranscludedPagesFetcher(final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final PageManager pageManager,
      final ProjectdocDocumentService projectdocDocumentService,
      final FragmentRenderer fragmentRenderer,
      final I18NBean i18n)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.projectdocDocumentService = projectdocDocumentService;
    this.fragmentRenderer = fragmentRenderer;

    this.pageFetcher = new PageFetcher(pageManager);
    this.i18n = i18n;
  }

  // ********************************* Methods ********************************

  /**
   * Determines the pages to transclude from a conversion context.
   * <p>
   * First of all tries the ProjectDoc way of using a properties document with a
   * reference property. The property has the name {@code refPropertyName}.
   * <p>
   * If no document is found for the page, it will fetch the page with the
   * document title.
   * </p>
   *
   * @param conversionContext the context of the page to process.
   * @param documentTitle the title of the page to fetch.
   * @param refPropertyName the property name of the document's properties
   *          widget containing the page reference(s).
   * @return the found, transcluded pages - might be an empty collection.
   */
  public TranscludedPages fetchTranscludedPages(
      final ConversionContext conversionContext, final String documentTitle,
      final String refPropertyName)
  {
    // Returns the context's entity when its title matches documentTitle. A null title also keeps
    // the entity. Otherwise the entity is looked up by title.
    final ContentEntityObject transcludingOrRefPage = calcTranscludingOrRefPage(
        conversionContext, documentTitle);

    // The property-reference lookup is only possible for a page and when the document service is
    // present. Otherwise the lookup falls back to the title.
    if (transcludingOrRefPage instanceof Page
        && projectdocDocumentService != null)
    {
      ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
          (Page) transcludingOrRefPage);
      final ProjectdocDocument transcludingDoc =
          projectdocDocumentService.getDocumentFor(spaceAdminCenter, confluenceDocument,
              conversionContext);

      if (transcludingDoc != null)
      {
        final DocumentProperty property =
            transcludingDoc.getProperty(refPropertyName);
        if (property != null)
        {
          property.renderAndSet(conversionContext, fragmentRenderer);

          if (!property.isBlankRendered())
          {
            final Page rootPage = confluenceDocument.getPage();
            // False: phantom references (links to pages that do not exist) are not collected.
            final boolean catchPhantomReferences = false;
            final List<PageReference> references =
                LinkUtils.calcPageReferences(rootPage, property,
                    catchPhantomReferences);
            if (!references.isEmpty())
            {
              final ConversionContext transcludingPageConversionContext =
                  createConversionContextForPage(conversionContext, rootPage);
              final List<Page> transcludedPages = createTranscludedPages(
                  transcludingPageConversionContext, transcludingDoc,
                  references);
              return new TranscludedPages(transcludedPages);
            }
          }
        }

        // A projectdoc document without usable references yields no pages; there is no title
        // fallback in this case.
        return new TranscludedPages();
      }
    }

    // Reached when no projectdoc document applies. The page is then looked up by title in the
    // context's space.
    return fetchTranscludedPages(conversionContext.getSpaceKey(),
        documentTitle);
  }

  /**
   * Rendering runs in a context for the referencing page. The current context is reused if it
   * already belongs to that page or if copying it would create a recursive transclusion path.
   */
  private ConversionContext createConversionContextForPage(
      final ConversionContext conversionContext, final Page page)
  {
    ConversionContext transcludingPageConversionContext = conversionContext;
    if (!CheckUtils.isContextAndDocumentHaveSameId(conversionContext, page))
    {
      try
      {
        final CopyConversionContextHelper copyConversionContextHelper =
            CopyConversionContextHelper.createFromContext(conversionContext);
        transcludingPageConversionContext =
            copyConversionContextHelper.createForTransclusion(page);
      }
      catch (final TransclusionPathRecursionException e)
      {
        transcludingPageConversionContext = conversionContext;
      }
    }
    return transcludingPageConversionContext;
  }

  private List<Page> createTranscludedPages(
      final ConversionContext conversionContext,
      final ProjectdocDocument transcludingDoc,
      final List<PageReference> references)
  {
    final List<Page> transcludedPages = new ArrayList<Page>(references.size());

    for (final PageReference reference : references)
    {
      final Page transcludedPage = reference.getPage(spaceManager, pageManager);
      // Only the current, non-deleted versions of pages are transcluded, and only they are
      // recorded.
      if (transcludedPage != null
          && transcludedPage.isLatestVersion() && !transcludedPage.isDeleted())
      {
        // Records the page before returning it, so the transclusion path of the context lists it.
        provideTransclusion(conversionContext, transcludingDoc, transcludedPage);
        transcludedPages.add(transcludedPage);
      }
    }

    return transcludedPages;
  }

  /**
   * Builds a fresh context from the page itself. This overload needs a document service, while the
   * constructor accepts null.
   */
  @Nullable
  public RenderingPropertiesDocument fetchProjectdocDocument(
      final Page page)
  {
    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
        page);
    final ConversionContext conversionContext = confluenceDocument.createContext();
    PropertiesLoadContext loadContext = PropertiesLoadContext
        .createWithContext(conversionContext);
    final ProjectdocDocument projectdocDocument = projectdocDocumentService
        .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);

    if (projectdocDocument != null)
    {
      final RenderingPropertiesDocument document =
          RenderingPropertiesDocument.create(spaceAdminCenter, i18n,
              confluenceDocument, projectdocDocument,
              conversionContext, fragmentRenderer,
              projectdocDocumentService);
      return document;
    }

    return null;
  }

  @Nullable
  public RenderingPropertiesDocument fetchProjectdocDocument(
      final Page page, final PropertiesLoadContext loadContext)
  {
    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
        page);
    final ProjectdocDocument projectdocDocument = projectdocDocumentService
        .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);

    if (projectdocDocument != null)
    {
      final ConversionContext baseContext = loadContext.getBaseContext();
      // Without a base context no rendering document can be built, so null is returned even if the
      // document exists.
      if (baseContext != null)
      {
        final RenderingPropertiesDocument document = RenderingPropertiesDocument
            .create(spaceAdminCenter, i18n,
                confluenceDocument,
                projectdocDocument, baseContext, fragmentRenderer,
                projectdocDocumentService);
        return document;
      }
    }

    return null;
  }

  /**
   * Finds a page by its title in a space with the specified key.
   *
   * @param spaceKey the space's key.
   * @param documentTitle the title of the page.
   * @return the transcluded pages.
   */
  public TranscludedPages fetchTranscludedPages(final String spaceKey,
      final String documentTitle)
  {
    final Page page = pageFetcher.fetchPage(spaceKey, documentTitle);
    return new TranscludedPages(page);
  }

  /*
   * Determine the transcluding page from the conversion context based on the
   * document title and the created or updated page.
   */
  @Nullable
  private ContentEntityObject calcTranscludingOrRefPage(
      final ConversionContext conversionContext,
      final String documentTitle)
  {
    ContentEntityObject entity = conversionContext.getEntity();
    // A null documentTitle keeps the context entity. A differing title loads another entity, which
    // may be null.
    if (entity == null
        || (documentTitle != null && !documentTitle.equals(entity
            .getDisplayTitle())))
    {
      final ConfluenceDocumentService creator = new ConfluenceDocumentCreator(
          pageManager);
      entity = creator.createContentEntityObject(conversionContext,
          documentTitle);
    }

    return entity;
  }

  /*
   * Provide the artificial transclusion of the page for the transcluding
   * document, if the context tracks the transcluded document titles.
   */
  private void provideTransclusion(final ConversionContext conversionContext,
      final ProjectdocDocument transcludingProjectdocDocument, final Page page)
  {
    // Nothing is recorded unless the context tracks transcluded document titles.
    final Set<String> transcludedDocumentTitles = TransclusionMacroHelper
        .safeCast(conversionContext);
    if (transcludedDocumentTitles != null)
    {
      final ArtificialTransclusionHelper transclusionHelper =
          new ArtificialTransclusionHelper(transcludedDocumentTitles);
      transclusionHelper.provideTransclusion(transcludingProjectdocDocument,
          page.getSpaceKey(), page.getTitle());
    }
  }

  /**
   * Fetches all pages for the collected references in the document's properties
   * to be transcluded.
   *
   * @param pageReferenceIds references to the pages.
   * @return handle containing all found pages.
   */
  public TranscludedPages fetchTranscludedPages(
      final List<PageReferenceId> pageReferenceIds)
  {
    // References that resolve to no page are skipped, so the result can be shorter than the input.
    final List<Page> pages = new ArrayList<Page>(pageReferenceIds.size());
    for (final PageReferenceId id : pageReferenceIds)
    {
      final Page page = id.getPage(spaceManager, pageManager);
      if (page != null)
      {
        pages.add(page);
      }
    }

    return new TranscludedPages(pages);
  }

  /**
   * Fetches all pages for the collected references in the document's properties
   * to be transcluded.
   *
   * @param ids identifiers of referenced pages.
   * @return handle containing all found pages.
   */
  public TranscludedPages fetchTranscludedPagesByIds(final List<Long> ids)
  {
    final List<Page> pages = new ArrayList<Page>(ids.size());
    for (final Long id : ids)
    {
      // Unboxing means a null id in the list throws; ids of missing pages are skipped.
      final Page page = pageManager.getPage(id.longValue());
      if (page != null)
      {
        pages.add(page);
      }
    }

    return new TranscludedPages(pages);
  }
}
