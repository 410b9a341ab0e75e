/*
 * Resolves the documents that a property of a referring document links to, and renders a chosen
 * property of those documents. The main entry is render. A single-valued property resolves one
 * page reference, derives a conversion context for that page, loads the document and renders it if
 * the user may view it. A multi-valued property goes through calcReferredDocuments, which records
 * each reference through ReferenceUtils and collects the viewable documents for one combined
 * rendering. Every lookup uses either a direct load from the page or, when a doctype parameter is
 * given, a name query through the shared fetcher. renderDirectPhantomReference only records a
 * reference to a named document, which need not exist.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.NoSuchLabelException;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.LinkUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base class with utility methods for macros displaying properties of
 * referenced documents.
 */
public abstract class AbstractDisplayDocumentPropertyRefMacro
    extends AbstractDisplayDocumentPropertyMacro
{
  // ********************************* Constants *******************************

  private static final Logger LOG =
      LoggerFactory
          .getLogger(AbstractDisplayDocumentPropertyRefMacro.class);

  /**
   * Macro parameter that restricts the name query in calcReferredDocument to one space; when it is
   * absent, null is passed to SpaceKeysSpecification.fromValidatedSpaceKey.
   */
  protected static final String PARAM_SPACE_KEY = "space-key";

  // ********************************* Fields **********************************

  /**
   * A fetcher for documents from Confluence. Note, that this fetcher will not
   * update performance metrics.
   */
  protected final DocumentFetcher fetcher;

  // ****************************** Initializer ********************************

  /**
   * Default constructor for injection.
   */
  // CHECKSTYLE:OFF
  protected AbstractDisplayDocumentPropertyRefMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager,
      LabelManager labelManager, SearchManager searchManager,
      PredefinedSearchBuilder predefinedSearchBuilder)
  {
    super(core, user, bootstrapManager);

    // The fetcher is built from fields the super constructor sets up (xhtmlContentNoMetrics,
    // spaceAdminCenter, creator and others), so this assignment must come after the super call.
    fetcher = new DocumentFetcher(xhtmlContentNoMetrics, spaceAdminCenter,
        spaceManager, contentMarkerSupport, user, searchManager,
        predefinedSearchBuilder, pageManager, storeService, creator);
  }

  // **************************** Common Methods *******************************

  protected PropertiesDocument calcReferredDocument(
      final ConversionContext conversionContext,
      final ConfluenceDocument referredConfluenceDocument)
      throws MacroExecutionException
  {
    // The load context is derived from the caller's conversion context, so property loading sees
    // the caller's render state; the document is loaded straight from the given page, and no
    // search runs.
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    final PropertiesDocument referredDocument =
        creator.fetchDocument(referredConfluenceDocument, loadContext);

    return referredDocument;
  }

  /**
   * Looks the referred document up by a query instead of by page: its doctype must match and its
   * name property must equal referredDocumentName, optionally within the space given by the
   * space-key parameter.
   */
  protected PropertiesDocument calcReferredDocument(
      final Map<String, String> parameters,
      final ConversionContext conversionContext, final String doctype,
      final String referredDocumentName) throws MacroExecutionException
  {
    final String spaceKey = getParameter(parameters, PARAM_SPACE_KEY, null);

    final SpaceKeysSpecification selectedSpaceKeys =
        SpaceKeysSpecification.fromValidatedSpaceKey(conversionContext,
            spaceKey);

    final I18NBean i18n = user.createI18n();
    // Property names come from the user's i18n bean, so the query uses the localized names of the
    // doctype and name properties; for a name Foo the constraint reads as the localized name label
    // followed by = "Foo".
    final String doctypeName = i18n.getText("projectdoc.doctype.common.doctype");
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    final String select = nameName;
    final WhereConstraint where =
        WhereConstraint.createForQuery(nameName + " = \""
            + referredDocumentName + '"');
    final Query query =
        new Query(user, new Query.Translations(doctypeName, nameName),
            selectedSpaceKeys, doctype, select, where,
            null);

    try
    {
      final List<PropertiesDocument> result =
          fetcher.run(conversionContext, query);
      // Zero hits and two or more hits both give null, so an ambiguous name is treated like a
      // missing document.
      if (result.size() != 1)
      {
        return null;
      }

      final PropertiesDocument referredDocument = result.get(0);

      return referredDocument;
    }
    catch (final NoSuchLabelException e)
    {
      // A NoSuchLabelException raised by the query also counts as no document found.
      return null;
    }
  }

  /**
   * Resolves every page reference in order and returns the referred documents the user may see,
   * keeping the order of the references. With a blank doctype, each document is loaded from its
   * own page. With a doctype, the lookup goes by referredDocumentName and the space-key parameter
   * rather than by the reference's page.
   */
  protected List<PropertiesDocument> calcReferredDocuments(
      final Map<String, String> parameters, final String body,
      final String referredPropertyName, final String doctype,
      final ConversionContext referingContext,
      final PropertiesDocument referingDocument,
      final String referredDocumentName, final List<PageReference> references)
      throws MacroExecutionException, PropertyPathRecursionException
  {
    final List<PropertiesDocument> referredDocuments = new ArrayList<>();
    for (final PageReference reference : references)
    {
      final String spaceKey = reference.getSpaceKey(pageManager);
      final String pageTitle = reference.getPageTitle(spaceManager, pageManager);
      // A reference whose space key or title cannot be computed is logged and skipped without
      // being recorded as a reference.
      if (spaceKey == null || pageTitle == null)
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn("Cannot calculate page title for reference, skipping: {}",
              reference);
        }
        continue;
      }

      // The reference is recorded before the page lookup, so links to pages that do not exist yet
      // are still registered.
      ReferenceUtils.handleReference(referingContext, referredPropertyName,
          spaceKey, pageTitle);

      final Page page = reference.getPage(spaceManager, pageManager);
      if (page == null)
      {
        continue;
      }

      final ConfluenceDocument referredConfluenceDocument =
          new PageConfluenceDocument(page);

      final PropertiesDocument referredDocument;
      if (StringUtils.isBlank(doctype))
      {
        referredDocument =
            calcReferredDocument(referingContext, referredConfluenceDocument);
      }
      else
      {
        referredDocument =
            calcReferredDocument(parameters, referingContext, doctype,
                referredDocumentName);
      }
      if (referredDocument == null)
      {
        continue;
      }

      // Documents the user cannot view are dropped silently, except in a Lucene runtime context or
      // an administration context, where every found document is kept.
      if (user.hasPermissionsToView(referredDocument)
          || TransclusionMode.isLuceneRuntimeContext(referingContext)
          || AdministrationMode.isAdministrationContext(referingContext))
      {
        referredDocuments.add(referredDocument);
      }
    }
    return referredDocuments;
  }

  /**
   * Pairs rendered HTML with the document it came from. EMPTY has both fields null and is returned
   * whenever nothing could be resolved, so callers must handle a null displayContent.
   */
  protected static final class RenderedDocumentValue
  {
    private final static RenderedDocumentValue EMPTY =
        new RenderedDocumentValue(null, null);

    /**
     * The rendered content to display.
     */
    protected final String displayContent;

    /**
     * The document the rendered content gets its data from.
     */
    protected final ConfluenceDocument referredDocument;

    private RenderedDocumentValue(final String displayContent,
        final ConfluenceDocument referredDocument)
    {
      this.displayContent = displayContent;
      this.referredDocument = referredDocument;
    }
  }

  /**
   * Renders the referred property for the documents that referredDocumentProperty links to. A
   * property with the is-single-value control resolves exactly one reference; any other property
   * renders all resolved documents in one piece of content.
   */
  protected RenderedDocumentValue render(final I18NBean i18n,
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext,
      final String referredPropertyName,
      final ConfluenceDocument confluenceDocument,
      final String referredDocumentName,
      final ConversionContext referingContext,
      final PropertiesDocument referingDocument,
      final DocumentProperty referredDocumentProperty)
      throws MacroExecutionException, PropertyPathRecursionException
  {
    final String doctype = getParameter(parameters, "doctype", null);

    if (referredDocumentProperty.hasControl("is-single-value"))
    {
      final PageReference reference =
          LinkUtils.calcPageReference(confluenceDocument.getPage(),
              referredDocumentProperty);
      if (reference == null)
      {
        return RenderedDocumentValue.EMPTY;
      }

      final Page page = reference.getPage(spaceManager, pageManager);
      if (page == null)
      {
        return RenderedDocumentValue.EMPTY;
      }

      final ConfluenceDocument referredConfluenceDocument =
          new PageConfluenceDocument(page);
      final ConversionContext refContext;
      // When the reference points back to the same document (equal ids), the referring context is
      // reused; otherwise a context for the referred page is created from the referring one and
      // used for loading and rendering.
      if (referredConfluenceDocument.getId() != confluenceDocument.getId())
      {
        refContext =
            referredConfluenceDocument.createContext(referingContext);
      }
      else
      {
        refContext = referingContext;
      }

      final PropertiesDocument referredDocument;
      if (StringUtils.isBlank(doctype))
      {
        referredDocument =
            calcReferredDocument(refContext, referredConfluenceDocument);
      }
      else
      {
        referredDocument =
            calcReferredDocument(parameters, refContext, doctype,
                referredDocumentName);
      }
      if (referredDocument == null)
      {
        return RenderedDocumentValue.EMPTY;
      }

      // Unlike the multi-valued path, a document the user may not view gives a no-permission
      // fragment here instead of EMPTY, and the result still carries the referred document.
      if (user.hasPermissionsToView(referredDocument)
          || TransclusionMode.isLuceneRuntimeContext(refContext)
          || AdministrationMode.isAdministrationContext(refContext))
      {
        final SpaceAdminConsole console =
            spaceAdminCenter.ensureConsoleFor(conversionContext);
        // The console is taken from the macro's own conversionContext, while the content is
        // rendered with refContext; the not-set default is explicitly null on this path only.
        final DisplayConfig config =
            DisplayConfig.Builder.a(console, i18n, parameters)
                .withPropertyName(referredPropertyName)
                .withDefaultNotSet(null).build();
        final String content =
            createContent(refContext, referredDocument,
                config);
        return new RenderedDocumentValue(content, referredConfluenceDocument);
      }
      else
      {
        return new RenderedDocumentValue(MacroUtils.noPermissionHtmlFragment(),
            referredConfluenceDocument);
      }
    }

    // Multi-valued path: the result names the first referred document as its source, even when
    // several are rendered.
    final List<PageReference> references =
        LinkUtils.calcPageReferences(confluenceDocument.getPage(),
            referredDocumentProperty);
    final List<PropertiesDocument> referredDocuments =
        calcReferredDocuments(parameters, body, referredPropertyName, doctype,
            referingContext, referingDocument, referredDocumentName,
            references);

    // No resolvable or viewable document gives EMPTY, not an empty rendering.
    if (referredDocuments.isEmpty())
    {
      return RenderedDocumentValue.EMPTY;
    }

    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);
    final DisplayConfig config =
        DisplayConfig.Builder.a(console, i18n, parameters)
            .withPropertyName(referredPropertyName).build();
    final String content =
        createContent(referingContext, referredDocuments,
            config);
    return new RenderedDocumentValue(content, referredDocuments.get(0)
        .getConfluenceDocument());
  }

  /**
   * Records a reference to a document named in the text and renders nothing. A blank name is a
   * no-op. Without a given document, creator builds a possibly phantom document from the name,
   * which may carry a space key. If that result is null, nothing is recorded.
   */
  protected void renderDirectPhantomReference(final I18NBean i18n,
      final ConversionContext conversionContext,
      final String documentNameWithOptionalSpaceKey,
      final ConfluenceDocument confluenceDocument,
      final String referringPropertyName)
  {
    if (StringUtils.isNotBlank(documentNameWithOptionalSpaceKey))
    {
      final ConfluenceDocument possiblyPhantom;
      if (confluenceDocument == null)
      {
        possiblyPhantom =
            creator.phantomConfluenceDocument(conversionContext,
                documentNameWithOptionalSpaceKey);
      }
      else
      {
        possiblyPhantom = confluenceDocument;
      }
      if (possiblyPhantom != null)
      {
        ReferenceUtils.handleReference(conversionContext,
            referringPropertyName,
            possiblyPhantom.getSpaceKey(), possiblyPhantom.getDisplayTitle());
      }
    }
  }
}
