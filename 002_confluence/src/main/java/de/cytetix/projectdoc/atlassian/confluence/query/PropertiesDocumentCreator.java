/*
 * Builds PropertiesDocument objects by pairing a ConfluenceDocument with its ProjectdocDocument,
 * and hands fragment rendering and transclusion lookups to helper objects. Requests arrive as a
 * conversion context, a body, a page title, a space key with a title, or a page id. Each is turned
 * into a ConfluenceDocument, through the ConfluenceDocumentCreator built in the constructor or a
 * PageConfluenceDocument, and then looked up in the ProjectdocDocumentService store. Only
 * fetchRenderFromBodyOrFake can parse: it reuses the stored document when the page is neither a
 * draft nor a preview and the stored version property matches the page version, and otherwise runs
 * a parser whose result goes through the store. When nothing is found, fetchOrFake and
 * fetchRenderFromBodyOrFake fall back to a fake document marked by a fixed doctype value, which
 * isFake detects. The instance passes itself to parsers, fetchers and renderers, so those helpers
 * call back into it.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceProjectdocDocumentParser;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.PageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.RenderResult;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.MetricsWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPagesFetcher;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nServiceBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nUserBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacerCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.adjust.PropertyAdjustmentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TranscludedMacroDefinitionsAccessor;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContextCopyHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience class to generate {@link PropertiesDocument} from a
 * {@link ConfluenceDocument} in combination with a {@link ConversionContext}.
 */
public class PropertiesDocumentCreator implements FragmentRenderer,
    PropertiesDocumentService
{
  // ********************************* Constants *******************************

  private static final String FAKE_DOCTYPE_NAME = "plain-confluence-page";

  /**
   * Written to only at debug level, and only from the parse path and the fake fallback.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(PropertiesDocumentCreator.class);

  // ****************************** Instance Data ******************************

  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Handed on to the parser, the transcluded-pages fetcher and the fragment renderers; not used
   * directly here.
   */
  private final SpaceManager spaceManager;

  /**
   * Used directly for lookups by space key and title or by page id, and also given to the
   * ConfluenceDocumentCreator built in the constructor.
   */
  private final PageManager pageManager;

  private final AttachmentManager attachmentManager;

  /**
   * Every fetch ends in its getDocumentFor, and parse results are written back through its
   * updateDocument; callers reach the same instance through getProjectdocDocumentService.
   */
  private final ProjectdocDocumentService storeService;

  /**
   * Feeds the I18nUserBean that resolves the localized names of the doctype and version
   * properties, so faking, fake detection and version checks all look up property names in this
   * user's texts.
   */
  private final ProjectdocUser user;

  private final I18nService i18nService;

  /**
   * Holds either the injected handler or, with the deprecated constructor, a MetricsWorkaround
   * that wraps a plain XhtmlContent.
   */
  private final XhtmlContentHandler xhtmlContent;

  /**
   * Built here from the page manager rather than injected. Every ConfluenceDocument derived from a
   * context, a body or a page reference comes from it, and it is also handed to the transclusion
   * accessor.
   */
  private final ConfluenceDocumentService confluenceDocumentCreator;

  // ****************************** Constructors *****************************

  @SuppressWarnings("checkstyle:ParameterNumber")
  public PropertiesDocumentCreator(final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final ProjectdocUser user,
      final I18nService i18nService, final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final XhtmlContentHandler xhtmlContent,
      final ProjectdocDocumentService projectdocDocumentService)
  {
    // Every other constructor delegates here, so this is the only place where fields are assigned.
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.user = user;
    this.i18nService = i18nService;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.xhtmlContent = xhtmlContent;
    this.storeService = projectdocDocumentService;
    this.confluenceDocumentCreator =
        new ConfluenceDocumentCreator(pageManager);
  }

  /**
   * Takes the service to adjust property values in addition; the core defines
   * no adjustment, so it is not kept.
   */
  @SuppressWarnings("checkstyle:ParameterNumber")
  public PropertiesDocumentCreator(final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final ProjectdocUser user,
      final I18nService i18nService, final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final XhtmlContentHandler xhtmlContent,
      final ProjectdocDocumentService projectdocDocumentService,
      final PropertyAdjustmentService propertyAdjustmentService)
  {
    this(spaceAdminCenter, spaceManager, user, i18nService, pageManager,
        attachmentManager, xhtmlContent, projectdocDocumentService);
  }

  /**
   * Takes the services from the macros' shared services.
   */
  public PropertiesDocumentCreator(final CoreMacroServices core)
  {
    this(core.getSpaceAdminCenter(), core.getSpaceManager(), core.getUser(),
        core.getI18nService(), core.getPageManager(),
        core.getAttachmentManager(), core.getXhtmlContentService(),
        core.getStoreService());
  }

  @Deprecated
  @SuppressWarnings("checkstyle:ParameterNumber")
  public PropertiesDocumentCreator(final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final ProjectdocUser user,
      final I18nService i18nService, final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final XhtmlContent xhtmlContent,
      final ProjectdocDocumentService projectdocService)
  {
    // Wrapping the XhtmlContent in a MetricsWorkaround lets it fill the XhtmlContentHandler
    // parameter of the main constructor.
    this(spaceAdminCenter, spaceManager, user, i18nService, pageManager,
        attachmentManager, new MetricsWorkaround(xhtmlContent),
        projectdocService);
  }

  // ****************************** Inherited Methods **************************

  @Override
  public ProjectdocDocumentService getProjectdocDocumentService()
  {
    return storeService;
  }

  @Override
  public ProjectdocUser getUser()
  {
    return user;
  }

  /**
   * The store is consulted with a document built from the conversion context alone, with no body.
   * If nothing is stored, a fake is returned, or null when no document can be built from the
   * context.
   */
  @Override
  @Nullable
  public PropertiesDocument fetchOrFake(
      final ConversionContext conversionContext)
  {
    // The document built here only supplies the id for a fake; fetchDocument builds its own from
    // the same context for the store lookup.
    final ConfluenceDocument confluenceDocument =
        createConfluenceDocument(null, conversionContext);
    final PropertiesDocument document = fetchDocument(conversionContext);
    if (document != null)
    {
      return document;
    }
    // A stored document is returned even if this is null; only when nothing is stored does a
    // missing ConfluenceDocument leave no id to fake, so null is returned.
    if (confluenceDocument == null)
    {
      return null;
    }

    return fakeDocument(confluenceDocument);
  }

  @Override
  @Nullable
  public PropertiesDocument fetchRenderFromBodyOrFake(final String body,
      final ConversionContext conversionContext) throws IllegalStateException
  {
    // A body is given but no page title, so the document comes from the context and body; null
    // ends the call early.
    final ConfluenceDocument confluenceDocument =
        createConfluenceDocument(conversionContext, body, null);
    if (confluenceDocument == null)
    {
      return null;
    }

    // The flag is passed to the parser only when fetchOrCreate has to parse because the page is a
    // draft or preview, or the stored document is missing or outdated.
    final boolean renderOnlyInMemory = true;
    PropertiesDocument document =
        create(confluenceDocument, renderOnlyInMemory);
    // Null here means the parse-and-store step gave no document; a fake is built instead, so this
    // method returns null only when no ConfluenceDocument exists.
    if (document == null)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Document still 'null', creating fake for '"
            + confluenceDocument.getDisplayTitle() + '\'');
      }
      document = fakeDocument(confluenceDocument);
    }
    return document;
  }

  /**
   * The fake carries only the page id and one property, the localized doctype name mapped to the
   * fixed marker value. isFake later recognizes it by that value alone.
   */
  private PropertiesDocument fakeDocument(final ConfluenceDocument confluenceDocument)
  {
    final ProjectdocDocument fake =
        new ProjectdocDocument(confluenceDocument.getId());
    // The doctype name is localized for this user, so isFake must resolve it the same way, or the
    // property lookup would miss and a fake would go undetected.
    final I18NBean i18n=new I18nUserBean(user);
    final String doctypeName = i18n.getText("projectdoc.doctype.common.doctype");
    fake.put(doctypeName,
        FAKE_DOCTYPE_NAME);
    final PropertiesDocument document =
        new PropertiesDocument(confluenceDocument, fake);
    return document;
  }

  /**
   * Gives true only when the named property exists and its original, unrendered value equals the
   * marker. A missing property or a real doctype gives false. The caller must pass the doctype
   * name in the same localization used when the fake was built.
   */
  public static boolean isFake(final String doctypeName, final PropertiesDocument document)
  {
    final DocumentProperty property = document.getProperty(doctypeName);
    final boolean isFake =
        property != null && FAKE_DOCTYPE_NAME.equals(property.getOriginalValue());
    return isFake;
  }
  
  /**
   * Resolves the doctype name through the same user-based texts as fakeDocument, then applies the
   * static check.
   */
  @Override
  public boolean isFake(final PropertiesDocument document)
  {
    final I18NBean i18n=new I18nUserBean(user);
    final String doctypeName = i18n.getText("projectdoc.doctype.common.doctype");
    return isFake(doctypeName, document);
  }


  /**
   * Passes a null page title, so the document is derived from the context and body alone.
   */
  @Override
  @Nullable
  @SuppressWarnings("checkstyle:HiddenField")
  public ConfluenceDocument createConfluenceDocument(final String body,
      final ConversionContext conversionContext) throws IllegalStateException
  {
    return createConfluenceDocument(conversionContext, body, null);
  }

  /**
   * Delegates unchanged to the creator; its null result is passed through to
   * fetchRenderFromBodyOrFake and the title-based fetchDocument.
   */
  @Override
  @Nullable
  public ConfluenceDocument createConfluenceDocument(
      final ConversionContext conversionContext, final String body,
      final String pageTitleWithOptionalSpaceKey)
  {
    return confluenceDocumentCreator.createConfluenceDocument(conversionContext,
        body, pageTitleWithOptionalSpaceKey);
  }

  /**
   * Both phantom overloads delegate to the creator's phantomFromPageReference and pass its
   * possibly null result through.
   */
  @Override
  @Nullable
  public ConfluenceDocument phantomConfluenceDocument(
      final ConversionContext conversionContext,
      final String pageTitleWithOptionalSpaceKey)
  {
    return confluenceDocumentCreator.phantomFromPageReference(conversionContext,
        pageTitleWithOptionalSpaceKey);
  }

  @Override
  @Nullable
  public ConfluenceDocument phantomConfluenceDocument(
      final PageReferenceTitle pageRef)
  {
    return confluenceDocumentCreator.phantomFromPageReference(pageRef);
  }

  /**
   * Wraps the fetched or parsed ProjectdocDocument together with its ConfluenceDocument, and
   * returns null when fetchOrCreate yields nothing.
   */
  @Nullable
  private PropertiesDocument create(
      final ConfluenceDocument confluenceDocument,
      final boolean renderOnlyInMemory) throws IllegalStateException
  {
    final ProjectdocDocument projectdocDocument =
        fetchOrCreate(confluenceDocument, renderOnlyInMemory);
    if (projectdocDocument == null)
    {
      return null;
    }

    final PropertiesDocument propertiesDocument =
        new PropertiesDocument(confluenceDocument, projectdocDocument);
    return propertiesDocument;
  }

  /**
   * A new fetcher, placeholder replacer creator and accessor are built on every call, with
   * service-based texts rather than user-based ones. The fetcher receives this instance, so
   * transcluded pages are fetched through this service.
   */
  @Override
  public TranscludedMacroDefinitions getMacroDefinitions(final ConversionContext conversionContext,
      final TransclusionContext context, final String confluencePageFragment)
  {
    final I18NBean i18n=new I18nServiceBean(i18nService);
    final TranscludedPagesFetcher fetcher =
        new TranscludedPagesFetcher(spaceAdminCenter, spaceManager,
            pageManager, storeService, this, i18n);
    final TemplatePlaceholderReplacerCreatorService replacerCreator =

        storeService.createTemplatePlaceholderReplacerCreator(spaceAdminCenter);
    final TranscludedMacroDefinitionsAccessor renderer =
        new TranscludedMacroDefinitionsAccessor(i18n, user, xhtmlContent,
            fetcher, confluenceDocumentCreator, replacerCreator);
    // The caller's transclusion context passes through ensureStacked before the lookup.
    return renderer.getMacroDefinitions(conversionContext,
        TransclusionContextCopyHelper.ensureStacked(context),
        confluencePageFragment);
  }

  /**
   * Decides between a stored document and a new parse. Drafts and previews skip the store
   * entirely; a stored document is kept only while its version matches. Otherwise the parser goes
   * to the store's updateDocument, whose result is returned as is and may be null.
   */
  @Nullable
  private ProjectdocDocument fetchOrCreate(
      final ConfluenceDocument confluenceDocument,
      final boolean renderOnlyInMemory)
  {
    // The conversion context is derived from the document itself, not taken from the original
    // caller, and serves both the load context and the store update.
    final ConversionContext conversionContext =
        confluenceDocument.createContext();
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    final boolean doParse =
        confluenceDocument.isDraft() || confluenceDocument.isPreview();
    ProjectdocDocument projectdocDocument =
        doParse ? null
            : storeService.getDocumentFor(spaceAdminCenter, confluenceDocument,
                loadContext);
    // A stored but outdated document is dropped here, so the parse below runs just as it would if
    // nothing were stored.
    if (projectdocDocument != null)
    {
      final boolean outdated =
          isOutdated(confluenceDocument, projectdocDocument);
      if (outdated)
      {
        projectdocDocument = null;
      }
    }

    if (projectdocDocument == null)
    {
      if (LOG.isDebugEnabled())
      {
        if (doParse)
        {
          LOG.debug("Parsing for document '{}' ({}), is requested ...",
              confluenceDocument.getDisplayTitle(),
              confluenceDocument.getId());
        }
        else
        {
          LOG.debug(
              "Cannot find document '{}' ({}), updating it in store (AO) ...",
              confluenceDocument.getDisplayTitle(),
              confluenceDocument.getId());
        }
      }
      // The parser receives this instance and the in-memory flag. It is handed to the store, which
      // returns the document that is then used.
      final ConfluenceProjectdocDocumentParser parser =
          new ConfluenceProjectdocDocumentParser(spaceAdminCenter,
              spaceManager, pageManager, attachmentManager, i18nService,
              confluenceDocument,
              storeService, this, xhtmlContent, renderOnlyInMemory);
      projectdocDocument = storeService.updateDocument(spaceAdminCenter, parser,
          conversionContext);
    }
    return projectdocDocument;
  }

  /**
   * A stored document counts as current only when its version property exists and its normalized
   * rendered value equals the page version as text. For example, page version 7 and a property
   * rendering "7" gives false; a missing property or "6" gives true and forces a reparse.
   */
  @Nullable
  private boolean isOutdated(final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument projectdocDocument)
  {

    final I18NBean i18n=new I18nUserBean(user);
    final String versionName = i18n.getText("projectdoc.doctype.common.version.number");
    final DocumentProperty versionProperty =
        projectdocDocument.getProperty(versionName);
    if (versionProperty != null)
    {
      if (DocumentProperty.equalsNormalizedRenderedValue(versionProperty,
          String.valueOf(confluenceDocument.getVersion())))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * A store-only lookup with a load context derived from the caller's context; it never parses or
   * checks versions.
   */
  @SuppressWarnings("checkstyle:HiddenField")
  @Override
  @Nullable
  public ProjectdocDocument fetchProjectdocDocument(
      final ConversionContext conversionContext)
  {
    final ConfluenceDocument confluenceDocument =
        confluenceDocumentCreator.createConfluenceDocument(conversionContext);
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    return fetchProjectdocDocument(confluenceDocument, loadContext);
  }

  /**
   * Like the previous method, but wraps a found document in a PropertiesDocument; null when the
   * store has nothing.
   */
  @SuppressWarnings("checkstyle:HiddenField")
  @Override
  @Nullable
  public PropertiesDocument fetchDocument(
      final ConversionContext conversionContext)
  {
    final ConfluenceDocument confluenceDocument =
        confluenceDocumentCreator.createConfluenceDocument(conversionContext);
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);

    final ProjectdocDocument document =
        fetchProjectdocDocument(confluenceDocument, loadContext);
    if (document != null)
    {
      return new PropertiesDocument(confluenceDocument, document);
    }
    return null;
  }

  /**
   * Uses the caller's load context instead of deriving one from the conversion context.
   */
  @SuppressWarnings("checkstyle:HiddenField")
  @Override
  @Nullable
  public PropertiesDocument fetchDocument(
      final ConversionContext conversionContext,
      final PropertiesLoadContext loadContext)
  {
    final ConfluenceDocument confluenceDocument =
        confluenceDocumentCreator.createConfluenceDocument(conversionContext);
    final ProjectdocDocument document =
        fetchProjectdocDocument(confluenceDocument, loadContext);
    if (document != null)
    {
      return new PropertiesDocument(confluenceDocument, document);
    }
    return null;
  }

  /**
   * Every fetch method ends here. It queries the store with no draft, preview or version check;
   * those checks happen only in fetchOrCreate.
   */
  @SuppressWarnings("checkstyle:HiddenField")
  @Override
  @Nullable
  public ProjectdocDocument fetchProjectdocDocument(
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext)
  {
    return storeService.getDocumentFor(spaceAdminCenter, confluenceDocument,
        loadContext);
  }

  /**
   * Passes a null body, so only the context and page title identify the document.
   */
  @Override
  @Nullable
  public PropertiesDocument fetchDocument(
      final ConversionContext conversionContext,
      final String pageTitleWithOptionalSpaceKey) throws IllegalStateException
  {
    return fetchDocument(null, conversionContext, pageTitleWithOptionalSpaceKey);
  }

  /**
   * Null when no ConfluenceDocument can be built. Otherwise the load context is derived from the
   * caller's context, even when the title names another page.
   */
  @Override
  @Nullable
  public PropertiesDocument fetchDocument(final String body,
      final ConversionContext conversionContext,
      final String pageTitleWithOptionalSpaceKey) throws IllegalStateException
  {
    final ConfluenceDocument confluenceDocument = createConfluenceDocument(conversionContext, body,
        pageTitleWithOptionalSpaceKey);
    if (confluenceDocument == null)
    {
      return null;
    }
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    return fetchDocument(confluenceDocument, loadContext);
  }

  /**
   * Null when no page has this title in this space. The caller's load context is used unchanged.
   */
  @Override
  @Nullable
  public PropertiesDocument fetchDocument(final String spaceKey,
      final String pageTitle, final PropertiesLoadContext loadContext)
          throws IllegalStateException
  {
    final Page page = pageManager.getPage(spaceKey, pageTitle);
    if (page == null)
    {
      return null;
    }
    final ConfluenceDocument confluenceDocument =
        new PageConfluenceDocument(page);
    return fetchDocument(confluenceDocument, loadContext);
  }

  /**
   * The load context is derived from the found page's own conversion context rather than the
   * caller's.
   */
  @Override
  @Nullable
  public PropertiesDocument fetchDocument(final String spaceKey,
      final String pageTitle) throws IllegalStateException
  {
    final Page page = pageManager.getPage(spaceKey, pageTitle);
    if (page == null)
    {
      return null;
    }
    final ConfluenceDocument confluenceDocument =
        new PageConfluenceDocument(page);
    final ConversionContext conversionContext =
        confluenceDocument.createContext();
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    return fetchDocument(confluenceDocument, loadContext);
  }

  /**
   * Null when no page has this id. The caller's load context is used unchanged.
   */
  @Override
  @Nullable
  public PropertiesDocument fetchDocument(final long pageId,
      final PropertiesLoadContext loadContext) throws IllegalStateException
  {
    final Page page = pageManager.getPage(pageId);
    if (page == null)
    {
      return null;
    }
    final ConfluenceDocument confluenceDocument =
        new PageConfluenceDocument(page);
    return fetchDocument(confluenceDocument, loadContext);
  }

  /**
   * Like the title-based variant, the load context comes from the page's own context.
   */
  @Override
  @Nullable
  public PropertiesDocument fetchDocument(final long pageId)
      throws IllegalStateException
  {
    final Page page = pageManager.getPage(pageId);
    if (page == null)
    {
      return null;
    }
    final ConfluenceDocument confluenceDocument =
        new PageConfluenceDocument(page);
    final ConversionContext conversionContext =
        confluenceDocument.createContext();
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    return fetchDocument(confluenceDocument, loadContext);
  }

  /**
   * The shared step behind the page- and title-based fetches: a store hit is paired with its
   * ConfluenceDocument, and a miss gives null.
   */
  @Override
  public PropertiesDocument fetchDocument(
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext)
  {
    final ProjectdocDocument document =
        fetchProjectdocDocument(confluenceDocument, loadContext);
    if (document != null)
    {
      return new PropertiesDocument(confluenceDocument, document);
    }
    return null;
  }

  /**
   * A new renderer is built on every call with service-based texts and this instance as its
   * callback, so nested fetches go back through this service.
   */
  @Override
  public RenderResult render(final ConversionContext conversionContext,
      final String confluencePageFragment, final DocumentProperty property)
          throws XMLStreamException, XhtmlException
  {
    final I18NBean i18n=new I18nServiceBean(i18nService);
    final FragmentRenderer renderer =
        FragmentRendererHelper.create(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContent, this, i18n);
    return renderer.render(conversionContext, confluencePageFragment, property);
  }

  /**
   * Built the same way as in render; only the delegated call differs.
   */
  @Override
  public DocumentPropertyValue renderTransclusion(
      final ConversionContext conversionContext, final String propertyName,
      final Page page, final PageFragmentNormalizer normalizer)
          throws XMLStreamException, XhtmlException
  {
    final I18NBean i18n=new I18nServiceBean(i18nService);
    final FragmentRenderer renderer =
        FragmentRendererHelper.create(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContent, this, i18n);
    return renderer.renderTransclusion(conversionContext, propertyName, page,
        normalizer);
  }

}
