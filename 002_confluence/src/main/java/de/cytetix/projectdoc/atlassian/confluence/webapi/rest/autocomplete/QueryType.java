/*
 * Selects how an autocomplete term query turns its hits into NameElement lists, and fromString
 * maps the request's type string to a constant. NAME runs a document query and reads page ID,
 * doctype, name and the requested property from each document's rendered properties. TITLE runs a
 * plain search and uses each page's title as both name and property. Both put elements whose name
 * starts with the original term first, sorted by lower-cased value, followed by the rest in hit
 * order. Both return an empty list when the fetcher throws MacroExecutionException.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.SearchResultConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The type of query requested.
 */
public enum QueryType
{
    NAME("name")
    {
        @Override
        public List<NameElement> calcValueRange(final DocumentFetcher fetcher, final PageManager pageManager,
                final String originalTerm,
                final TranslationBundle translation,
                final ConversionContext context, final Query query,
                final WhereConstraint where)
        {
            List<PropertiesDocument> result;
            try
            {
                // A failing query is not passed on; the empty list makes the method return an
                // empty result.
                result = fetcher.run(context, query);
            }
            catch (final MacroExecutionException e)
            {
                result = new java.util.ArrayList<>(0);
            }

            // Prefix matches are kept apart so they can be sorted and placed in front of the other
            // names.
            final List<NameElement> prefixMatchingNames = new ArrayList<>();
            final List<NameElement> names = new LinkedList<>();
            for (final PropertiesDocument document : result)
            {
                // The property names come from the translation bundle. A missing property yields
                // null, which makes NameElement.create return null, so the document is skipped.
                final String pageId = renderProperty(fetcher, context,
                        translation.getPageIdName(), document);
                final String spaceKey = document.getSpaceKey();
                final String title = document.getTitle();
                final String doctype = renderProperty(fetcher, context,
                        translation.getDoctypeName(), document);
                final String name = renderProperty(fetcher, context,
                        translation.getNameName(), document);
                final String property = renderProperty(fetcher, context,
                        translation.getPropertyName(), document);
                final NameElement nameElement =
                        NameElement.create(pageId, spaceKey, title, doctype,
                                name, property);
                if (nameElement != null)
                {
                    // NameElement equality uses the label only, so a property text already seen in
                    // either list is dropped; each contains call scans its whole list.
                    if (!names.contains(nameElement)
                            && !prefixMatchingNames.contains(nameElement))
                    {
                        // The match is case sensitive and uses originalTerm as given. Example:
                        // term "Ab" puts name "Abc" first, while "abc" and "xAb" stay after it in
                        // hit order.
                        if (!StringUtils.isBlank(originalTerm)
                                && nameElement.getName()
                                        .startsWith(originalTerm))
                        {
                            prefixMatchingNames.add(nameElement);
                        }
                        else
                        {
                            names.add(nameElement);
                        }
                    }
                }
            }

            // With no prefix match, the names are returned in hit order.
            if (prefixMatchingNames.isEmpty())
            {
                return names;
            }

            prefixMatchingNames.sort(NameElement.CASE_INSENSITIVE_ORDER);
            prefixMatchingNames.addAll(names);
            return prefixMatchingNames;
        }

        private String renderProperty(final DocumentFetcher fetcher, final ConversionContext context,
                final String nameName,
                final PropertiesDocument document)
        {
            final DocumentProperty name = document.getProperty(nameName);
            if (name != null)
            {
                final ConversionContext docContext =
                        document.createContext(context);
                // Rendering stores the rendered value on the document's property, using a context
                // derived from the document, before the normalized value is read.
                name.renderAndSet(docContext, fetcher);
                final String nameString = name.getNormalizedRenderedValue();
                return nameString;
            }
            return null;
        }
    },

    TITLE("title")
    {
        @Override
        public List<NameElement> calcValueRange(final DocumentFetcher fetcher, final PageManager pageManager,
                final String originalTerm,
                final TranslationBundle translation,
                final ConversionContext context, final Query query,
                final WhereConstraint where)
        {
            try
            {
                final SearchResults results =
                        fetcher.runSearch(context, query);

                final List<NameElement> prefixMatchingNames = new ArrayList<>();
                final List<NameElement> names =
                        new ArrayList<>(results.size());

                for (final SearchResult result : results)
                {
                    final SearchResultConfluenceDocument document =
                            new SearchResultConfluenceDocument(pageManager,
                                    result);

                    final String pageId = String.valueOf(document.getId());

                    final String spaceKey = document.getSpaceKey();

                    final String title = document.getTitle();

                    // Search hits carry no doctype here, so the fixed text "n/a" keeps create from
                    // rejecting the element, and the title serves as both name and property.
                    final String doctype = "n/a";
                    final String name = title;
                    final String property = title;

                    final NameElement nameElement =
                            NameElement.create(pageId, spaceKey, title, doctype,
                                    name, property);
                    // Unlike NAME, no duplicate check is made, so pages that share a title each
                    // give an element.
                    if (nameElement != null)
                    {
                        if (!StringUtils.isBlank(originalTerm)
                                && nameElement.getName()
                                        .startsWith(originalTerm))
                        {
                            prefixMatchingNames.add(nameElement);
                        }
                        else
                        {
                            names.add(nameElement);
                        }
                    }
                }

                if (prefixMatchingNames.isEmpty())
                {
                    return names;
                }

                prefixMatchingNames.sort(NameElement.CASE_INSENSITIVE_ORDER);
                prefixMatchingNames.addAll(names);
                return prefixMatchingNames;
            }
            catch (final MacroExecutionException e)
            {
                return new java.util.ArrayList<>(0);
            }
        }
    };

    private final String name;

    QueryType(String name)
    {
        this.name = name;
    }

    /**
     * Blank input defaults to NAME. Otherwise the string must exactly equal a constant's name, so
     * "title" gives TITLE while "Title" or "TITLE" throws IllegalArgumentException.
     */
    public static QueryType fromString(final String typeString)
            throws IllegalArgumentException
    {
        if (StringUtils.isBlank(typeString))
        {
            return NAME;
        }

        final QueryType[] types = QueryType.values();
        for (final QueryType current : types)
        {
            if (current.name.equals(typeString))
            {
                return current;
            }
        }
        throw new IllegalArgumentException(
                "Unknown query type '" + typeString + "'.");
    }

    /**
     * Implementations return the elements in display order; an empty list stands for no hits or a
     * failed query.
     */
    public abstract List<NameElement> calcValueRange(final DocumentFetcher fetcher, final PageManager pageManager,
                                             String originalTerm,
                                             TranslationBundle translation,
                                             final ConversionContext context,
                                             final Query query,
                                             final WhereConstraint where);
}
