/*
 * Combines the fetcher contract into a single service type.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.property;

public interface DocumentPropertyFetcherService
    extends DocumentPropertyFetcher {
}
