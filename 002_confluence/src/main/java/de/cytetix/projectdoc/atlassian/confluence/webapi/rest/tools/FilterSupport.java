/*
 * Picks the name filter for a filter type and filter text. Blank text gives the accept-all filter,
 * the type "contains" gives a substring match, and any other type, null included, gives a prefix
 * match. Both kinds of match ignore case.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools;

import org.apache.commons.lang3.StringUtils;

public class FilterSupport
{
  public static final FilterSupport DEFAULT = new FilterSupport();
  
  public static final String TYPE_PREFIX = "prefix";

  public static final String TYPE_CONTAINS = "contains";
  
  public FilterSupport()
  {
    // default constructor
  }
  
  public NameFilter create(String filterType, String filter)
  {
    if (StringUtils.isBlank(filter))
    {
      return NoNameFilter.INSTANCE;
    }

    if (TYPE_CONTAINS.equals(filterType))
    {
      return new ContainsNameFilter(filter, true);
    }

    return new PrefixNameFilter(filter, true);
  }
}
