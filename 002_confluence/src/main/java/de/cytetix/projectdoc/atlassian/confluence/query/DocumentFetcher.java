package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.RenderResult;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.MetricsWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryExecuter;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Engine to fetch documents according to a definition of a {@link Query}.
 */
public class DocumentFetcher implements FragmentRenderer
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * Confluence content.
   */
  private final XhtmlContentHandler xhtmlContent;

  /**
   * Provides access in the context of a space.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Confluence space manager.
   */
  private final SpaceManager spaceManager;

  /**
   * The user currently active.
   */
  private final ProjectdocUser user;

  /**
   * Used to perform searches for run mode against Confluence content.
   */
  private final SearchManager searchManager;

  /**
   * Confluence search builder.
   */
  private final PredefinedSearchBuilder predefinedSearchBuilder;

  /**
   * Confluence page manager providing access to page data.
   */
  private final PageManager pageManager;

  /**
   * Accesses the content store of projectdoc.
   */
  private final ProjectdocDocumentService storeService;

  /**
   * Renders page fragments; calls of the {@link FragmentRenderer} interface
   * are delegated to it.
   */
  private final FragmentRenderer renderer;

  /**
   * Helper to mark converted documents to update them easily if templates
   * change.
   */
  private final ProjectdocMarkerSupport contentMarkerSupport;

  // ****************************** Constructors ******************************

  /**
   * Constructs an instance.
   *
   * @param xhtmlContent the Confluence content.
   * @param spaceAdminCenter provides access in the context of a space.
   * @param spaceManager the Confluence space manager.
   * @param contentMarkerSupport helper to mark converted documents.
   * @param user the user currently active.
   * @param searchManager used to perform searches against Confluence content.
   * @param predefinedSearchBuilder the Confluence search builder.
   * @param pageManager the Confluence page manager.
   * @param storeService accesses the content store of projectdoc.
   * @param renderer renders page fragments.
   */
  public DocumentFetcher(final XhtmlContentHandler xhtmlContent,
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocUser user, final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final PageManager pageManager,
      final ProjectdocDocumentService storeService,
      final FragmentRenderer renderer)
  {
    this.xhtmlContent = xhtmlContent;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.contentMarkerSupport = contentMarkerSupport;
    this.user = user;
    this.searchManager = searchManager;
    this.predefinedSearchBuilder = predefinedSearchBuilder;
    this.pageManager = pageManager;
    this.storeService = storeService;
    this.renderer = renderer;
  }

  /**
   * Constructs an instance wrapping the given content in a
   * {@link MetricsWorkaround}.
   *
   * @param xhtmlContent the Confluence content.
   * @param spaceAdminCenter provides access in the context of a space.
   * @param spaceManager the Confluence space manager.
   * @param contentMarkerSupport helper to mark converted documents.
   * @param user the user currently active.
   * @param searchManager used to perform searches against Confluence content.
   * @param predefinedSearchBuilder the Confluence search builder.
   * @param pageManager the Confluence page manager.
   * @param documentService accesses the content store of projectdoc.
   * @param renderer renders page fragments.
   *
   * @deprecated use the constructor accepting an {@link XhtmlContentHandler}.
   */
  @Deprecated
  public DocumentFetcher(final XhtmlContent xhtmlContent,
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocUser user, final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final PageManager pageManager,
      final ProjectdocDocumentService documentService,
      final FragmentRenderer renderer)
  {
    // Old callers passing plain XhtmlContent are adapted by wrapping it in MetricsWorkaround and
    // delegating to the main constructor.
    this(new MetricsWorkaround(xhtmlContent), spaceAdminCenter, spaceManager,
        contentMarkerSupport, user, searchManager, predefinedSearchBuilder,
        pageManager, documentService, renderer);
  }

  // ********************************* Methods ********************************

  /**
   * Returns the instance used to parse individual properties documents and
   * transform them to entity properties.
   *
   * @return the extractor to process properties documents.
   */
  public FragmentRenderer getRenderer()
  {
    return renderer;
  }

  /**
   * The user currently active.
   *
   * @return The user currently active.
   */
  public ProjectdocUser getUser()
  {
    return user;
  }

  /**
   * Executes a query instance.
   *
   * @param conversionContext the context of the current macro.
   * @param query the query to be executed.
   * @return the list of retrieved documents filtered by the parameters in the
   *         query.
   * @throws MacroExecutionException if the query cannot be executed.
   */
  public List<PropertiesDocument> run(final ConversionContext conversionContext,
      final Query query) throws MacroExecutionException
  {
    // Each query run uses the active user's locale and an i18n bean built for it, so results are
    // localized per user.
    final Locale locale = user.fetchLocale();
    final I18NBean i18n = user.createI18n(locale);
    // A new executer is built per call and holds the query and context for that run only.
    final QueryExecuter executer =
        new QueryExecuter(query, conversionContext, xhtmlContent,
            spaceAdminCenter, spaceManager, contentMarkerSupport, i18n, locale,
            user, searchManager, predefinedSearchBuilder, pageManager,
            storeService, renderer);

    // The list returned by the executer is handed back as is.
    final List<PropertiesDocument> entities = executer.execute();

    return entities;
  }

  /**
   * Executes a query instance but only returning the page references.
   *
   * @param conversionContext the context of the current macro.
   * @param query the query to be executed.
   * @return the list of retrieved documents filtered by the parameters in the
   *         query.
   * @throws MacroExecutionException if the query cannot be executed.
   */
  public List<Long> runToReferences(final ConversionContext conversionContext,
      final Query query) throws MacroExecutionException
  {
    final Locale locale = user.fetchLocale();
    final I18NBean i18n = user.createI18n(locale);
    // Same setup as run, but only page IDs are returned, which avoids building full properties
    // documents.
    final QueryExecuter executer =
        new QueryExecuter(query, conversionContext, xhtmlContent,
            spaceAdminCenter, spaceManager, contentMarkerSupport, i18n, locale,
            user, searchManager, predefinedSearchBuilder, pageManager,
            storeService, renderer);

    final List<Long> entities = executer.executeToReferences();

    return entities;
  }

  /**
   * Executes a query instance but only returning generic search results holding
   * the page references.
   *
   * @param conversionContext the context of the current macro.
   * @param query the query to be executed.
   * @return the list of retrieved documents filtered by the parameters in the
   *         query given as raw search results.
   * @throws MacroExecutionException if the query cannot be executed.
   */
  public SearchResults runSearch(final ConversionContext conversionContext,
      final Query query) throws MacroExecutionException
  {
    final Locale locale = user.fetchLocale();
    final I18NBean i18n = user.createI18n(locale);
    // Same setup as run, but raw search results are returned for callers that process hits
    // themselves.
    final QueryExecuter executer =
        new QueryExecuter(query, conversionContext, xhtmlContent,
            spaceAdminCenter, spaceManager, contentMarkerSupport, i18n, locale,
            user, searchManager, predefinedSearchBuilder, pageManager,
            storeService, renderer);

    final SearchResults results = executer.createSearchResults();

    return results;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RenderResult render(final ConversionContext conversionContext,
      final String confluencePageFragment, final DocumentProperty property)
          throws XMLStreamException, XhtmlException
  {
    // The rendering methods of the fragment renderer interface are forwarded unchanged to the
    // wrapped renderer.
    return renderer.render(conversionContext, confluencePageFragment, property);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TranscludedMacroDefinitions getMacroDefinitions(
      final ConversionContext conversionContext,
      final TransclusionContext transclusionContext,
      final String confluencePageFragment)
  {
    return renderer.getMacroDefinitions(conversionContext, transclusionContext,
        confluencePageFragment);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DocumentPropertyValue renderTransclusion(
      final ConversionContext conversionContext, final String elementId,
      final Page page, final PageFragmentNormalizer normalizer)
          throws XMLStreamException, XhtmlException
  {
    return renderer.renderTransclusion(conversionContext, elementId, page,
        normalizer);
  }

}
