/*
 * Builds PropertiesDocument wrappers that pair a Confluence page or draft with its parsed
 * ProjectdocDocument. It offers two routes. For a Page or a Draft, the body is parsed on the spot
 * by a new ConfluenceProjectdocDocumentParser that renders only in memory and records properties
 * in a per-call InMemoryPropertyTracker. For a page id, the page is looked up and the
 * ProjectdocDocument is obtained from ProjectdocDocumentService through a PropertiesLoadContext.
 * The injected managers and services are only held and handed to each parser or service call.
 * Every method returns null when no document can be produced, so callers must check the result.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceProjectdocDocumentParser;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererService;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyTracker;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.InMemoryPropertyTracker;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DraftConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;

import javax.annotation.CheckForNull;

/**
 * Service to parse Confluence documents to {@link ProjectdocDocument}.
 */
public class ConfluenceEntityParser
{
  // ********************************* Fields *********************************

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final AttachmentManager attachmentManager;

  private final DraftManager draftManager;

  private final ProjectdocDocumentService projectdocService;

  private final I18nService i18nService;

  private final XhtmlContentHandler xhtmlContent;

  private final FragmentRendererService renderer;

  // *************************** Initialization/Destruction ******************************

  /**
   * Constructor
   */
  public ConfluenceEntityParser(final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final DraftManager draftManager,
      final ProjectdocDocumentService projectdocService,
      final I18nService i18nService, final XhtmlContentHandler xhtmlContent,
      final FragmentRendererService renderer)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.draftManager = draftManager;
    this.projectdocService = projectdocService;
    this.i18nService = i18nService;
    this.xhtmlContent = xhtmlContent;
    this.renderer = renderer;
  }

  // *********************************** Methods ***************************************

  @CheckForNull
  public PropertiesDocument parsePropertiesDocument(final Page page)
  {
    // A fresh tracker is created for every call, keyed by page id, display title and space key, so
    // no tracked state carries over from a previous parse.
    final PropertyTracker tracker = InMemoryPropertyTracker.create(
        page.getId(), page.getDisplayTitle(), page.getSpaceKey());
    // The body is read as a string from the page at call time and given to the document together
    // with the page itself.
    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
        page.getBodyAsString(), page, false);
    // Passed as the last constructor argument so this parser renders only in memory.
    final boolean renderOnlyInMemory = true;
    final ConfluenceProjectdocDocumentParser parser = new ConfluenceProjectdocDocumentParser(
        spaceAdminCenter, spaceManager, pageManager, attachmentManager,
        i18nService, confluenceDocument, projectdocService, renderer,
        xhtmlContent, renderOnlyInMemory);
    // The context comes from the same ConfluenceDocument the parser was built with, so parsing and
    // conversion refer to the same page.
    final ConversionContext conversationContext = confluenceDocument
        .createContext();
    final ProjectdocDocument document = parser.parse(tracker,
        conversationContext);
    // A null result from the parser is passed on unchanged, as the @CheckForNull contract allows.
    if (document == null)
    {
      return null;
    }

    final PropertiesDocument propertiesDocument = new PropertiesDocument(
        confluenceDocument, document);
    return propertiesDocument;
  }

  @CheckForNull
  public PropertiesDocument fetchPropertiesDocument(long pageId)
  {
    // The instanceof test below also rejects a null lookup result and any content that is not a
    // Page, and both cases end in the final null return.
    final ContentEntityObject ceo = pageManager.getById(pageId);
    if (ceo instanceof Page)
    {
      final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
          (Page) ceo);

      final ConversionContext conversionContext = confluenceDocument
          .createContext();
      // Wraps the conversion context so the document service can use it while loading the
      // properties.
      final PropertiesLoadContext loadContext = PropertiesLoadContext
          .createWithContext(conversionContext);
      // Unlike the other two methods, this one does not parse here; the service supplies the
      // document, and a null from it falls through to the null return.
      final ProjectdocDocument projectdocDocument = projectdocService
          .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);
      if (projectdocDocument != null)
      {
        final PropertiesDocument propertiesDocument = new PropertiesDocument(
            confluenceDocument, projectdocDocument);
        return propertiesDocument;
      }
    }

    return null;
  }

  @CheckForNull
  public PropertiesDocument fetchPropertiesDraftDocument(long draftId)
  {
    // An unknown draft id yields null here, and the method stops before building any parser.
    final Draft draft = draftManager.getDraft(draftId);
    if (draft == null)
    {
      return null;
    }

    // The draft's space key is passed explicitly, and the same key is used for the tracker below.
    final ConfluenceDocument confluenceDocument = new DraftConfluenceDocument(
        draft.getBodyAsString(), draft, draft.getDraftSpaceKey());
    // The tracker is keyed by the draft id, not a page id, and is fresh per call, as in
    // parsePropertiesDocument.
    final PropertyTracker tracker = InMemoryPropertyTracker.create(
        draftId, draft.getDisplayTitle(), draft.getDraftSpaceKey());
    final boolean renderOnlyInMemory = true;
    // Uses the same parser configuration as the page path, including in-memory-only rendering.
    final ConfluenceProjectdocDocumentParser parser = new ConfluenceProjectdocDocumentParser(
        spaceAdminCenter, spaceManager, pageManager, attachmentManager,
        i18nService, confluenceDocument, projectdocService, renderer,
        xhtmlContent, renderOnlyInMemory);
    final ConversionContext conversionContext = confluenceDocument
        .createContext();
    final ProjectdocDocument document = parser.parse(tracker,
        conversionContext);
    if (document == null)
    {
      return null;
    }

    final PropertiesDocument propertiesDocument = new PropertiesDocument(
        confluenceDocument, document);
    return propertiesDocument;
  }
}
