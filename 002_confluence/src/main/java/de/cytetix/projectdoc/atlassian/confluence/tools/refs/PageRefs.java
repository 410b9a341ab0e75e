/*
 * Holds one target page and the ids of pages that reference it; the set drops duplicates and keeps
 * no order.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.refs;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PageRefs implements Serializable
{
  /** A serial version UID. */
  private static final long serialVersionUID = 1L;

  private final long referencedPageId;
  private final Set<Long> pageIdsThatReferenceThisPage =
      new HashSet<Long>();

  /**
   * Starts with no referrers.
   */
  public PageRefs(final long pageId)
  {
    this.referencedPageId = pageId;
  }

  /*
   * Getter/Setter
   */

  public long getReferencedPageId()
  {
    return referencedPageId;
  }

  public Collection<Long> getIdsOfPagesThatReferenceThisPage()
  {
    // Returns the backing set itself, so changes made through it alter this object.
    return pageIdsThatReferenceThisPage;
  }

  /*
   * Mutators
   */

  public void addReferenceFrom(final Long pageId)
  {
    pageIdsThatReferenceThisPage.add(pageId);
  }

  /*
   * Object
   */

  @SuppressWarnings("boxing")
  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder(64);
    // Example: page 5 with referrers 1 and 2 prints '5 is referenced by 1 2', with the referrers
    // in set order.
    buffer
        .append(referencedPageId)
        .append(
            pageIdsThatReferenceThisPage.isEmpty() ? " is not referenced by any page."
                : " is referenced by");
    for (final long refPageId : pageIdsThatReferenceThisPage)
    {
      buffer.append(' ').append(refPageId);
    }
    return buffer.toString();
  }
}
