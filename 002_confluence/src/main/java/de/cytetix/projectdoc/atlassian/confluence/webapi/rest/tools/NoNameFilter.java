/*
 * Accepts every name, null included; FilterSupport returns its shared instance for blank filter
 * text.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools;

public class NoNameFilter implements NameFilter
{
  public static final NoNameFilter INSTANCE = new NoNameFilter();

  @Override
  public boolean accept(String input)
  {
    return true;
  }
}
