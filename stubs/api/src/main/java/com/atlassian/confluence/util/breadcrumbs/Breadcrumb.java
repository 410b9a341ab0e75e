/* Stand-in for Confluence's Breadcrumb (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.breadcrumbs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One element of a breadcrumb trail: a title, the path it links to and a
 * tooltip, with the element before it.
 */
public class Breadcrumb
{
  // ********************************* Fields *********************************

  private final String title;

  private final String target;

  private final String tooltip;

  private final Breadcrumb parent;

  // ****************************** Initializers ******************************

  /**
   * @param title the title shown.
   * @param target the path linked to, relative to the context path.
   * @param tooltip the tooltip, may be {@code null}.
   * @param parent the element before this one, {@code null} for the first.
   */
  public Breadcrumb(final String title, final String target,
      final String tooltip, final Breadcrumb parent)
  {
    this.title = title;
    this.target = target;
    this.tooltip = tooltip;
    this.parent = parent;
  }

  // ********************************* Methods ********************************

  public String getTitle()
  {
    return title;
  }

  public String getDisplayTitle()
  {
    return title;
  }

  public String getTarget()
  {
    return target;
  }

  public String getTooltip()
  {
    return tooltip;
  }

  /**
   * Returns a new list of the elements of the trail up to this one, the first
   * element first.
   */
  public List<Breadcrumb> getBreadcrumbsTrail()
  {
    final List<Breadcrumb> trail = new ArrayList<>();
    for (Breadcrumb crumb = this; crumb != null; crumb = crumb.parent)
    {
      trail.add(crumb);
    }
    Collections.reverse(trail);
    return trail;
  }

  @Override
  public String toString()
  {
    return title + " (" + target + ')';
  }
}
