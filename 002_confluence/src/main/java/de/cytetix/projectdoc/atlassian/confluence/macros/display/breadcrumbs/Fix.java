/*
 * Both methods change the given list in place through iterator removal and return that same list,
 * so the caller's list must support remove. When debug logging is enabled, each method logs a
 * numbered dump of the list before and after cleaning, built by ToStringHelper.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display.breadcrumbs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleans the breadcrumbs.
 * <p>
 * Removes breadcrumbs without a display title from a trail and duplicate pages
 * from a list of ancestors.
 * </p>
 */
final class Fix
{
  // ******************************** Constants **********************************

  private static final Logger LOG = LoggerFactory.getLogger(Fix.class);

  // ******************************* Methods *************************************

  List<Breadcrumb> cleanBreadcrumbTrail(final List<Breadcrumb> breadcrumbsTrail)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start cleaning breadcrumb trail: "
          + new ToStringHelper().breadcrumbs(breadcrumbsTrail));
    }

    final Iterator<Breadcrumb> i = breadcrumbsTrail.iterator();
    while (i.hasNext())
    {
      final Breadcrumb current = i.next();
      // Null entries and entries with a blank display title are both dropped; for example, [A,
      // null, " ", B] becomes [A, B].
      if (current == null || StringUtils.isBlank(current.getDisplayTitle()))
      {
        if (LOG.isDebugEnabled())
        {
          if (current == null)
          {
            LOG.debug("Removing null value from breadcrumb trail.");
          }
          else
          {
            LOG.debug("Removing value from breadcrumb trail since it has no display title: "
                + current.getTitle() + " / " + current.getTarget());
          }
        }
        i.remove();
      }
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Returning cleaned breadcrumb trail: "
          + new ToStringHelper().breadcrumbs(breadcrumbsTrail));
    }
    return breadcrumbsTrail;
  }

  List<Page> cleanPages(final List<Page> pages)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start cleaning ancestors: "
          + new ToStringHelper().pages(pages));
    }

    // Keeps the first occurrence of each page id and drops later ones, so ids 1, 2, 1, 3 become 1,
    // 2, 3. Elements must be non-null, since a null page fails at getId.
    final Set<Long> visited = new HashSet<Long>();
    final Iterator<Page> i = pages.iterator();
    while (i.hasNext())
    {
      final Page page = i.next();
      final long id = page.getId();
      // Set.add returns false when the id was already seen, which marks the current page as a
      // duplicate.
      if(!visited.add(id))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Removing duplicate {} value from ancestors.", id);
        }
        i.remove();
      }
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Returning cleaned ancestors: "
          + new ToStringHelper().pages(pages));
    }

    return pages;
  }

}
