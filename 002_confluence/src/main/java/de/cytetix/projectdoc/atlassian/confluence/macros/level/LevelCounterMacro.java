/*
 * A Confluence macro that prints the depth of the current page within a chain of ancestor pages
 * sharing its doctype. licensedExecute turns the rendered entity into a page document and loads
 * its properties, from the store or, for drafts, by parsing at request time. findParentLevel then
 * builds one LevelCalculator for the current document and walks the ancestors in the order
 * AncestorPageHelper.getReverseAncestors returns them. It stops at the first ancestor that has the
 * same doctype and a numeric level. That level plus one is rendered, so a page with no matching
 * ancestor shows 1; non-page entities render nothing, and an unloadable document renders a block
 * error.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.level;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererService;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.persistence.RequestTimeDocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.AncestorPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * Implements a macro that calculates and renders the level within the structure
 * of the doctype.
 */
public class LevelCounterMacro extends LicenseMacro
{
  private final ProjectdocUser user;

  private final I18nService i18nService;

  private final SpaceAdminCenter spaceAdminCenter;

  private final XhtmlContentHandler xhtmlContent;

  private final ProjectdocDocumentService storeService;

  private final FragmentRendererService renderer;

  private final ProjectdocMarkerSupport contentMarkerSupport;

  private final PageManager pageManager;

  private final AttachmentManager attachmentManager;

  private final SpaceManager spaceManager;

  public LevelCounterMacro(final CoreMacroServices core,
      final ProjectdocUser user, final I18nService i18nService,
      final SpaceAdminCenter spaceAdminCenter,
      final XhtmlContentHandler xhtmlContent,
      final ProjectdocDocumentService storeService,
      final FragmentRendererService renderer,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final PageManager pageManager, final AttachmentManager attachmentManager,
      final SpaceManager spaceManager)
  {
    super(core);
    this.user = user;
    this.i18nService = i18nService;
    this.spaceAdminCenter = spaceAdminCenter;
    this.xhtmlContent = xhtmlContent;
    this.storeService = storeService;
    this.renderer = renderer;
    this.contentMarkerSupport = contentMarkerSupport;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.spaceManager = spaceManager;
  }

  // **********************************************************************************************
  // * Macro
  // **********************************************************************************************

  /**
   * {@inheritDoc}
   * 
   * @see de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro#getBodyType()
   */
  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.NONE;
  }

  /**
   * {@inheritDoc}
   * 
   * @see de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro#getOutputType()
   */
  @Override
  public Macro.OutputType getOutputType()
  {
    // Inline output lets the bare number sit inside surrounding text.
    return Macro.OutputType.INLINE;
  }

  /**
   * {@inheritDoc}
   * 
   * @see de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro#licensedExecute(java.util.Map,
   *      java.lang.String, com.atlassian.confluence.content.render.xhtml.ConversionContext)
   */
  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException
  {
    // Only Page entities yield a document; for any other entity the macro renders an empty string
    // rather than an error.
    final ConfluenceDocument confluenceDocument =
        calcConfluenceDocument(context);
    if (confluenceDocument == null)
    {
      return "";
    }

    final PropertiesDocument propertiesDocument =
        fetchDocument(confluenceDocument, context);
    if (propertiesDocument == null)
    {
      // The error message is localized for the requesting user and names the id of the document
      // that could not be loaded.
      final I18NBean i18n = user.createI18n();
      final String errorMessage =
          RenderUtils.blockError(i18n.getText(
              "projectdoc.cannotFindReferencedDocument.error",
              new Object[] {confluenceDocument.getId()}), "");
      return errorMessage;
    }
    else
    {
      // For example, a matching parent with level 2 renders "3"; with no matching ancestor
      // findParentLevel returns 0 and the macro renders "1".
      final int parentLevel = findParentLevel(context, propertiesDocument);
      final int level = parentLevel + 1;
      return String.valueOf(level);
    }
  }

  // **********************************************************************************************
  // * Internal logic.
  // **********************************************************************************************

  @CheckForNull
  private PropertiesDocument fetchDocument(
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext)
  {
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    final ProjectdocDocument document;
    // Non-draft documents come from the document store; drafts go through a
    // RequestTimeDocumentFetcher, which parses the content during this request.
    if (!confluenceDocument.isDraft())
    {
      document =
          storeService.getDocumentFor(spaceAdminCenter, confluenceDocument,
              loadContext);
    }
    else
    {
      final RequestTimeDocumentFetcher fetcher =
          new RequestTimeDocumentFetcher(i18nService, spaceAdminCenter,
              spaceManager, pageManager, attachmentManager, storeService,
              renderer, contentMarkerSupport, xhtmlContent);
      document =
          fetcher.parseAtRequestTime(confluenceDocument, loadContext);
    }

    // Either loading path may yield null, which licensedExecute turns into the error message.
    if(document == null)
    {
      return null;
    }

    final PropertiesDocument propertiesDocument =
        new PropertiesDocument(confluenceDocument, document);
    return propertiesDocument;
  }

  private ConfluenceDocument calcConfluenceDocument(
      final ConversionContext context)
  {
    // A null entity fails the instanceof check and is handled like any other non-page entity.
    final ContentEntityObject entity = context.getEntity();
    final ConfluenceDocument confluenceDocument;
    if (entity instanceof Page)
    {
      final Page page = (Page) entity;
      confluenceDocument = new PageConfluenceDocument(page);
    }
    else
    {
      confluenceDocument = null;
    }
    return confluenceDocument;
  }

  private int findParentLevel(final ConversionContext context,
      final PropertiesDocument propertiesDocument)
  {
    final I18NBean i18nBean = user.createI18n();
    // Built once so the current document's doctype is rendered a single time and reused for every
    // ancestor comparison.
    final LevelCalculator calculator =
        new LevelCalculator(spaceAdminCenter, spaceManager, pageManager,
            xhtmlContent, context, i18nBean, propertiesDocument);
    // Without a page there are no ancestors to search, and the fallback level 0 is used.
    final Page page = propertiesDocument.getPage();
    if (page != null)
    {
      for (final Page parentPage : AncestorPageHelper
          .getReverseAncestors(page))
      {
        final ConfluenceDocument parentConfluenceDocument =
            new PageConfluenceDocument(parentPage);
        // Each ancestor gets its own conversion context from its own document, not the current
        // page's context.
        final ConversionContext parentConversionContext =
            parentConfluenceDocument.createContext();
        final PropertiesLoadContext loadContext =
            PropertiesLoadContext.createWithContext(parentConversionContext);
        // Ancestors are always loaded from the store; unlike the current document, there is no
        // draft path here.
        final ProjectdocDocument parentDocument =
            storeService.getDocumentFor(spaceAdminCenter,
                parentConfluenceDocument, loadContext);
        // An ancestor without a stored document ends the search at once with 0, even if ancestors
        // further along could have matched.
        if(parentDocument == null)
        {
          return 0;
        }
        final PropertiesDocument parentPropertiesDocument =
            new PropertiesDocument(parentConfluenceDocument, parentDocument);

        final int level = calculator.calcLevel(parentPropertiesDocument);
        // The first ancestor that yields a level wins, and the rest are not examined; a level of 0
        // counts as found.
        if( level > -1)
        {
          return level;
        }
      }
    }

    // fall back to default
    return 0;
  }
}
