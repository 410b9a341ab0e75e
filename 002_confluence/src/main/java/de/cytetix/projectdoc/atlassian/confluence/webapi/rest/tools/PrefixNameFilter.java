/*
 * Accepts a name when it starts with the filter text, optionally ignoring case by lowering both
 * sides with English locale rules; null names are always rejected.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools;

import java.util.Locale;

public class PrefixNameFilter implements NameFilter
{
  private final String filter;

  private final boolean lowerCaseMatch;

  public PrefixNameFilter(String filter, boolean lowerCaseMatch)
  {
    // The filter is lowered once here, so each accept call only has to lower its input.
    this.filter = lowerCaseMatch ? filter.toLowerCase(Locale.ENGLISH) : filter;
    this.lowerCaseMatch = lowerCaseMatch;
  }

  @Override
  public boolean accept(String input)
  {
    if (input == null)
    {
      return false;
    }
    final String normalized = lowerCaseMatch ? input.toLowerCase(Locale.ENGLISH)
        : input;
    return normalized.startsWith(filter);
  }
}
