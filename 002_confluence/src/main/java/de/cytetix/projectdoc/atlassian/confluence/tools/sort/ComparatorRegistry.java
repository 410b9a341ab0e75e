/*
 * Turns a text specification that starts with '#' into a comparator that orders PropertiesDocument
 * instances by their place in the page tree. The nested Specification splits the text at colons
 * into three parts: an id (DEPTH_FIRST or BREADTH_FIRST), an optional directive (mem, no-mem or
 * mat) and an optional root page, given as a numeric id or as space key and title. getComparator
 * picks the comparator class from id and directive. It asks the PageManager for a root page only
 * for the mat variant, and returns null for any text it cannot turn into a comparator.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.sort;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.Comparator;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

public class ComparatorRegistry
{
  /**
   * Parsed form of one specification; parts absent from the text stay null.
   */
  private static final class Specification
  {
    private final String id;

    private final String directive;

    private final Long rootPageId;

    private final String spaceKey;

    private final String pageTitle;

    /**
     * Callers pass the full text including the leading '#', which every substring here skips.
     * Example: "#DEPTH_FIRST:mat:4711" gives id DEPTH_FIRST, directive mat and root id 4711;
     * "#DEPTH_FIRST:mat:DOC:Home" gives space key DOC and title Home.
     */
    private Specification(final String specificationString)
    {
      final int firstColonIndex = specificationString.indexOf(':');
      if (firstColonIndex == -1 || firstColonIndex > specificationString.length() - 1)
      {
        id = specificationString.substring(1);
        directive = null;
        rootPageId = null;
        spaceKey = null;
        pageTitle = null;
      }
      else
      {
        id = specificationString.substring(1, firstColonIndex);

        final String subspec = specificationString.substring(firstColonIndex + 1);
        final int colonIndex = subspec.indexOf(':');
        if (colonIndex == -1 || colonIndex > subspec.length() - 1)
        {
          directive = subspec;
          rootPageId = null;
          spaceKey = null;
          pageTitle = null;
        }
        else
        {
          directive = subspec.substring(0, colonIndex);

          final String pageSpec = subspec.substring(colonIndex + 1);
          // A numeric page spec wins; only otherwise is it split at its first colon into space key
          // and title, so a title may itself contain colons.
          rootPageId = parsePageId(pageSpec);

          if (rootPageId == null)
          {
            final int spaceColon = pageSpec.indexOf(':');
            if (spaceColon == -1 || spaceColon > pageSpec.length() - 1)
            {
              spaceKey = null;
              pageTitle = null;
            }
            else
            {
              spaceKey = pageSpec.substring(0, spaceColon);
              pageTitle = pageSpec.substring(spaceColon + 1);
            }
          }
          else
          {
            spaceKey = null;
            pageTitle = null;
          }
        }
      }
    }

    /**
     * Returns null instead of failing when the text is not a long, which selects the
     * space-and-title form.
     */
    private static Long parsePageId(final String rootPageIdString)
    {
      try
      {
        return Long.parseLong(rootPageIdString);
      }
      catch (final NumberFormatException e)
      {
        // ignored
        return null;
      }
    }

    private boolean is(final String id)
    {
      return this.id.equals(id);
    }

    /**
     * Calls equals on the argument, so an absent directive never matches any name.
     */
    private boolean has(final String directive)
    {
      return directive.equals(this.directive);
    }

    @CheckForNull
    public Long getRootPageId()
    {
      return rootPageId;
    }

    public String getSpaceKey()
    {
      return spaceKey;
    }

    public String getPageTitle()
    {
      return pageTitle;
    }
  }

  private final PageManager pageManager;

  public ComparatorRegistry(final PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  @CheckForNull
  public Comparator<? super PropertiesDocument> getComparator(final String specification)
  {
    // Only text whose first character is '#' counts as a specification; blank or other text yields
    // no comparator.
    if (StringUtils.isBlank(specification) || specification.charAt(0) != '#')
    {
      return null;
    }

    final Specification spec = new Specification(specification);
    if (spec.is("DEPTH_FIRST"))
    {
      if (spec.has("mem"))
      {
        return OnTheFlyMemorizingPageComparator.depthFirst();
      }

      // Without mat, a missing or unknown directive falls back to the memorizing comparator; only
      // no-mem picks the uncached one.
      if (!spec.has("mat"))
      {
        if (spec.has("no-mem"))
        {
          return OnTheFlyPageComparator.depthFirst();
        }

        return OnTheFlyMemorizingPageComparator.depthFirst();
      }

      // A mat spec whose root page cannot be resolved falls through to the final null.
      final Page root = getPage(spec);
      if (root != null)
      {
        return MaterializingPageComparator.depthFirst(root);
      }
    }
    else if (spec.is("BREADTH_FIRST"))
    {
      if (spec.has("mem"))
      {
        return OnTheFlyMemorizingPageComparator.breadthFirst();
      }

      if (!spec.has("mat"))
      {
        if (spec.has("no-mem"))
        {
          return OnTheFlyPageComparator.breadthFirst();
        }

        return OnTheFlyMemorizingPageComparator.breadthFirst();
      }

      // Here the root is looked up by numeric id only, so a space-and-title page spec yields null
      // for BREADTH_FIRST.
      final Long rootPageId = spec.getRootPageId();
      if (rootPageId != null)
      {
        final Page root = pageManager.getPage(rootPageId.longValue());
        if (root != null)
        {
          return MaterializingPageComparator.breadthFirst(root);
        }
      }
    }

    return null;
  }

  /**
   * Resolves by id when one was parsed, else by space key and title; returns null when neither is
   * present.
   */
  private Page getPage(final Specification spec)
  {
    final Long rootPageId = spec.getRootPageId();
    if (rootPageId != null)
    {
      return pageManager.getPage(rootPageId.longValue());
    }

    final String pageTitle = spec.getPageTitle();
    if (StringUtils.isNotBlank(pageTitle))
    {
      final String spaceKey = spec.getSpaceKey();
      return pageManager.getPage(spaceKey, pageTitle);
    }

    return null;
  }
}
