package de.cytetix.projectdoc.atlassian.confluence.tools.query;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.List;

/**
 * Provides support to handle result of a query in order to perform an action on
 * a result and to decide if the execution of the query shall be stopped.
 */
public interface QueryResultHandler
{
    // ********************************* Methods **********************************

    /**
     * Executes a single match on all the queries.
     * 
     * @param results all the results of that query.
     * @param doc the confluence document found by that query.
     * 
     * @return {@code true} if the execution of the current query shall be
     *         continued and {@code false} if the query execution shall be
     *         stopped.
     */
    boolean execute(List<PropertiesDocument> results, PropertiesDocument doc);
}
