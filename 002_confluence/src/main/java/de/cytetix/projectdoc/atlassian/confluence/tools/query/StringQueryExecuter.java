package de.cytetix.projectdoc.atlassian.confluence.tools.query;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;

import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.SearchResultConfluenceDocument;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Executes a query string against the Confluence document store.
 */
public final class StringQueryExecuter
{
    // ********************************* Fields ***********************************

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
     * Used to turn search results into ConfluenceDocument instances.
     */
    private final PageManager pageManager;

    // ********************************* Constructors *****************************

    /**
     * Default constructor.
     * 
     * @param searchManager the interface to Confluence to perform queries.
     * @param predefinedSearchBuilder part of the query interface.
     * @param pageManager used to access pages.
     */
    public StringQueryExecuter(final SearchManager searchManager,
            final PredefinedSearchBuilder predefinedSearchBuilder,
            final PageManager pageManager)
    {
        this.searchManager = searchManager;
        this.predefinedSearchBuilder = predefinedSearchBuilder;
        this.pageManager = pageManager;
    }

    // ********************************* Methods **********************************

    public List<ConfluenceDocument> executeToPages(final String queryString)
            throws InvalidSearchException
    {
        // Each hit is wrapped with the page manager so page data can be fetched from the result
        // when needed.
        final List<SearchResult> searchResults = execute(queryString);
        final List<ConfluenceDocument> documents = new ArrayList<ConfluenceDocument>(
                searchResults.size());
        for (final SearchResult searchResult : searchResults)
        {
            final ConfluenceDocument confluenceDocument = new SearchResultConfluenceDocument(
                    pageManager, searchResult);
            documents.add(confluenceDocument);
        }
        return documents;
    }

    /**
     * Results always start at offset zero; maxLimit bounds the number of hits fetched.
     */
    protected ISearch buildSiteSearch(final SearchQueryParameters searchQueryParams,
            final Integer maxLimit)
    {
        return predefinedSearchBuilder.buildSiteSearch(searchQueryParams, 0, maxLimit);
    }

    public List<SearchResult> execute(final String queryString)
            throws InvalidSearchException
    {
        final SearchQueryParameters searchQueryParams;
        // A blank query string yields parameters without a query, so only the page content type
        // restricts the search.
        if (StringUtils.isNotBlank(queryString))
        {
            searchQueryParams = new SearchQueryParameters(queryString);
        }
        else
        {
            searchQueryParams = new SearchQueryParameters();
        }

        // --- Define the type of content ---
        searchQueryParams.setContentType(ContentTypeEnum.PAGE);

        // --- Create the search ---
        final ISearch search = buildSiteSearch(searchQueryParams, Integer.MAX_VALUE);

        // --- Execute the search and return the results ---
        final SearchResults searchResults = searchManager.search(search);
        // InvalidSearchException from the search is not caught here and reaches the caller
        // unchanged.
        final List<SearchResult> results = searchResults.getAll();
        return results;
    }
}
