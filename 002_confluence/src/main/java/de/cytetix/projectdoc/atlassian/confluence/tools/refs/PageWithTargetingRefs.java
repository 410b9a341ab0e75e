/*
 * Outgoing counterpart of PageRefs: one page and the set of ids it references, with duplicates
 * dropped and no order kept.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.refs;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PageWithTargetingRefs implements Serializable
{
  /** A serial version UID. */
  private static final long serialVersionUID = 1L;

  private final long pageId;
  private final Set<Long> pageIdsThisPageIsReferringTo = new HashSet<Long>();

  public PageWithTargetingRefs(final long pageId)
  {
    this.pageId = pageId;
  }

  /*
   * Getter/Setter
   */

  public long getIdOfPageContainingReferencesToOtherPages()
  {
    return pageId;
  }

  public Collection<Long> getPageIdsThisPageReferringTo()
  {
    // Returns the backing set, which the replace method of AoPageReferenceService iterates to
    // write one row per target.
    return pageIdsThisPageIsReferringTo;
  }

  /*
   * Mutators
   */

  public void addReferenceToPage(final Long pageId)
  {
    pageIdsThisPageIsReferringTo.add(pageId);
  }

  public boolean hasReferencesToOtherPages()
  {
    // True once at least one target has been added.
    return !pageIdsThisPageIsReferringTo.isEmpty();
  }

  /*
   * Object
   */

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder(64);
    // Example: page 3 with no targets prints '3 has not references to any page.'
    buffer
        .append(pageId)
        .append(
            pageIdsThisPageIsReferringTo.isEmpty() ? " has not references to any page."
                : " is referencing ");
    for (final long refPageId : pageIdsThisPageIsReferringTo)
    {
      buffer.append(' ').append(refPageId);
    }
    return buffer.toString();
  }
}
