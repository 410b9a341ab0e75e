/*
 * Turns a projectdoc query into a Confluence site search and then into projectdoc documents.
 * createSearchResults takes the query string from the query and the space keys from the inherited
 * space key specification, restricts the search to pages and caps it at the query's stop-search
 * hit count. The SearchManager runs that search. execute() filters the hits into
 * PropertiesDocument instances, sorts them by the locale and truncates them to the query's maximum
 * hit count. execute(handler) instead passes the results through a PagePager to the inherited
 * filter. executeToReferences reduces the result of execute() to document ids.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.MetricsWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.util.CrudeStopWatchLogger;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a query into a list of projectdoc documents (
 * {@link PropertiesDocument}).
 */
public final class QueryExecuter extends AbstractQueryExecuter
{
    // ********************************** Fields **********************************

    /**
     * The logger for this class.
     */
    private static final Logger LOG = LoggerFactory
            .getLogger(QueryExecuter.class);

    // --- components ------------------------------------------------------------

    /**
     * Performs the Confluence search.
     */
    private final SearchManager searchManager;

    /**
     * Builds the search using the Confluence search. The search itself is
     * populated using the definitions in the macro instance.
     */
    private final PredefinedSearchBuilder predefinedSearchBuilder;

    /**
     * The {@link Locale} to use when sorting.
     */
    private final Locale locale;

    // ******************************** Constructors ******************************

    public QueryExecuter(final Query query,
            final ConversionContext conversionContext,
            final XhtmlContentHandler xhtmlContent,
            final SpaceAdminCenter spaceAdminCenter,
            final SpaceManager spaceManager,
            // NOCHECK+
            final ProjectdocMarkerSupport contentMarkerSupport, final I18NBean i18n,
            final Locale locale, final ProjectdocUser user,
            // CHECK+
            final SearchManager searchManager,
            final PredefinedSearchBuilder predefinedSearchBuilder,
            final PageManager pageManager,
            final ProjectdocDocumentService storeService,
            final FragmentRenderer renderer) throws MacroExecutionException
    {
        // The superclass receives every collaborator except the locale, the search manager and the
        // search builder; this class keeps those three for its own search and sorting.
        super(query, conversionContext, xhtmlContent, spaceAdminCenter, spaceManager,
                contentMarkerSupport, i18n, user, pageManager, storeService, renderer);
        this.locale = locale;
        this.searchManager = searchManager;
        this.predefinedSearchBuilder = predefinedSearchBuilder;
    }

    /**
     * Wraps the given xhtmlContent in a {@link MetricsWorkaround}.
     */
    @Deprecated
    public QueryExecuter(final Query query,
            final ConversionContext conversionContext,
            final XhtmlContent xhtmlContent,
            final SpaceAdminCenter spaceAdminCenter,
            final SpaceManager spaceManager,
            // NOCHECK+
            final ProjectdocMarkerSupport contentMarkerSupport, final I18NBean i18n,
            final Locale locale, final ProjectdocUser user,
            // CHECK+
            final SearchManager searchManager,
            final PredefinedSearchBuilder predefinedSearchBuilder,
            final PageManager pageManager,
            final ProjectdocDocumentService documentService,
            final FragmentRenderer renderer) throws MacroExecutionException
    {
        // Adapts a plain XhtmlContent by wrapping it in a MetricsWorkaround, then delegates to the
        // main constructor so that both paths set up the same state.
        this(query, conversionContext, new MetricsWorkaround(xhtmlContent),
                spaceAdminCenter, spaceManager, contentMarkerSupport, i18n, locale, user,
                searchManager, predefinedSearchBuilder, pageManager, documentService,
                renderer);
    }

    // ********************************* Methods **********************************

    public List<PropertiesDocument> execute() throws MacroExecutionException
    {
        // Times the search and conversion; the debug messages below are only built when debug
        // logging is on, which avoids the string concatenation otherwise.
        final CrudeStopWatchLogger stopLogger = new CrudeStopWatchLogger(
                "search", "EXECUTE", "Start with search ...");

        // --- Execute the query ---
        final SearchResults searchResults = createSearchResults();
        if (stopLogger.isDebugEnabled())
        {
            stopLogger.logDebug("Search found " + searchResults.size()
                    + " hits ...");
        }

        // --- Convert the hits ---
        final List<PropertiesDocument> hits = convertToHits(stopLogger,
                searchResults);
        if (stopLogger.isDebugEnabled())
        {
            stopLogger.logDebug("Search converted to " + hits.size()
                    + " hits ...");
        }

        // --- Return the result ---
        return hits;
    }

    /**
     * Hands the results to the handler through a PagePager instead of collecting a list, so this
     * method itself applies no sorting and no truncation to the maximum hit count.
     */
    public void execute(final DocumentHandler handler)
            throws MacroExecutionException
    {
        final SearchResults searchResults = createSearchResults();
        final PagePager pager = new PagePager(pageManager, searchResults);
        filter(locale, pager, handler);
    }

    /**
     * Filters each search result individually and passes the matches to the
     * handler. Just for fallback behavior.
     */
    @SuppressWarnings("unused")
    public void slowExecute(final DocumentHandler handler)
            throws MacroExecutionException
    {
        // Fallback path: each hit is filtered on its own, and a null from filter means the hit did
        // not match and is skipped.
        final SearchResults searchResults = createSearchResults();
        final List<SearchResult> results = searchResults.getAll();
        for (final SearchResult result : results)
        {
            final PropertiesDocument document = filter(result);
            if (document != null)
            {
                handler.handle(document);
            }
        }
    }

    /**
     * Ids come out in the order execute() returns its documents, so they follow the sorting and
     * the maximum hit count truncation.
     */
    @SuppressWarnings("boxing")
    public List<Long> executeToReferences() throws MacroExecutionException
    {
        final List<PropertiesDocument> documents = execute();
        final List<Long> ids = new ArrayList<Long>(documents.size());
        for (final PropertiesDocument document : documents)
        {
            final Long id = document.getDocumentId();
            ids.add(id);
        }

        return ids;
    }

    /**
     * Any failure the search reports as IllegalArgumentException or InvalidSearchException
     * surfaces as MacroExecutionException with a localized message.
     */
    public SearchResults createSearchResults() throws MacroExecutionException
    {
        // --- Create the query string ---
        final String queryString = query.createQueryString();
        if (LOG.isDebugEnabled())
        {
            LOG.debug("projectdoc Query WHERE: {}", queryString);
        }

        final SearchQueryParameters searchQueryParams;
        // A blank query string builds parameters without a query text, so the search is not
        // narrowed by text and only the space and content type limits apply.
        if (StringUtils.isNotBlank(queryString))
        {
            searchQueryParams = new SearchQueryParameters(queryString);
        }
        else
        {
            searchQueryParams = new SearchQueryParameters();
        }

        // --- Define the space keys to search on ---
        final Set<String> spaceKeys = spaceKeySpec.calcSpaceKeysForQuery()
                .getSet();
        if (LOG.isDebugEnabled())
        {
            LOG.debug("projectdoc Query space keys: {}", spaceKeys);
        }

        // An empty key set leaves the space keys unset, so the search is not restricted to
        // particular spaces.
        if (!spaceKeys.isEmpty())
        {
            searchQueryParams.setSpaceKeys(spaceKeys);
        }

        // --- Define the type of content ---
        searchQueryParams.setContentType(ContentTypeEnum.PAGE);

        // --- Create the search ---
        final int stopSearchHitCount = query.getStopSearchHitCount();
        // The stop-search hit count caps the search itself, while the maximum hit count is applied
        // later in convertToHits. For example, with a stop count of 500 and a maximum of 20, up to
        // 500 hits are fetched, filtered and sorted, and the first 20 are returned.
        final ISearch search = buildSiteSearch(searchQueryParams,
                stopSearchHitCount);

        // --- Execute the search and return the results ---
        try
        {
            final SearchResults searchResults = searchManager.search(search);
            return searchResults;
        }
        catch (final IllegalArgumentException e)
        {
            // The message includes the query and the space keys, because either of them can make
            // the parameters invalid.
            throw new MacroExecutionException(i18n.getText(
                    "projectdoc.query.error.invalid-query-params", new String[]
                    { "query=" + searchQueryParams.getQuery()
                            + ", spaceKeys=" + searchQueryParams.getSpaceKeys() }),
                    e);
        }
        catch (final InvalidSearchException e)
        {
            // Only the query text is reported here, since the search was rejected as a whole.
            throw new MacroExecutionException(
                    i18n.getText("projectdoc.query.error.invalid-search",
                            new String[]
                            { searchQueryParams.getQuery() }),
                    e);
        }
    }

    /**
     * Offset 0 starts at the first hit, and maxLimit bounds how many hits the built search
     * returns.
     */
    protected ISearch buildSiteSearch(final SearchQueryParameters searchQueryParams,
            final Integer maxLimit)
    {
        return predefinedSearchBuilder.buildSiteSearch(searchQueryParams, 0, maxLimit);
    }

    private List<PropertiesDocument> convertToHits(
            final CrudeStopWatchLogger stopLogger,
            final SearchResults searchResults)
    {
        // Copies the hits into a fresh list, so filterSearchResult works on its own list and not
        // on the one returned by getAll.
        final List<SearchResult> results = new ArrayList<SearchResult>(
                searchResults.getAll());
        final List<PropertiesDocument> filteredHits = filterSearchResult(results);

        if (ProjectdocLoggingComponents.isDebugEnabled())
        {
            ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
                    " start sorting list of projectdoc documents ...");
        }

        if (stopLogger.isDebugEnabled())
        {
            stopLogger.logDebug("Converting " + searchResults.size()
                    + " hits to projectdoc documents ...");
        }

        // Returning early skips sorting and truncation when nothing matched.
        if (filteredHits.isEmpty())
        {
            return filteredHits;
        }

        // Sorting happens before truncation, so the kept documents are the first ones in locale
        // order. For example, 30 matches with a maximum hit count of 10 return the first 10 of the
        // sorted 30.
        return truncate(sortHits(locale, filteredHits), query.getMaxHitCount());
    }
}
