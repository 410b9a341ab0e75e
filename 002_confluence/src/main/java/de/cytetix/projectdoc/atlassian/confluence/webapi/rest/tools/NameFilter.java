/*
 * Decides whether a single name passes a filter, returning true to keep it.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools;

public interface NameFilter
{
  boolean accept(String input);
}
