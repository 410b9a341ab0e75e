package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.atlassian.confluence.pages.Page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class to calculate the ancestor pages of a provided child page.
 */
public class AncestorPageHelper
{
  /**
   * The child page to find the ancestors for.
   */
  private final Page page;

  /**
   * Creates a new helper class for the provided page.
   * 
   * @param page the child page to find the ancestors for.
   */
  public AncestorPageHelper(final Page page)
  {
    // The page is kept as given; every later call reads its ancestors afresh.
    this.page = page;
  }

  /**
   * Helper to get the ancestor pages.
   * 
   * @param page the page to return the ancestors for.
   * @return the ancestor pages, in the order of the original list.
   * @see AncestorPageHelper#AncestorPageHelper(Page)
   * @see AncestorPageHelper#getAncestors()
   */
  public static final List<Page> getAncestors(final Page page)
  {
    return new AncestorPageHelper(page).getAncestors();
  }

  /**
   * Helper to get the ancestor pages in reverse order.
   * 
   * @param page the page to return the ancestors for.
   * @return the ancestor pages, in reverse order. This is, the first ancestor
   *         page will be the top of the hierarchy.
   * @see AncestorPageHelper#AncestorPageHelper(Page)
   * @see AncestorPageHelper#getReverseAncestors()
   */
  public static final List<Page> getReverseAncestors(final Page page)
  {
    return new AncestorPageHelper(page).getReverseAncestors();
  }

  /**
   * Returns the ancestors in the same order as the original Confluence page
   * provides them.
   * 
   * @return the ancestor pages, in the order of the original list.
   */
  public List<Page> getAncestors()
  {
    // The list from the page is returned as is, not copied, so changes by a caller reach the
    // page's own list.
    final List<Page> originalAncestorPages = page.getAncestors();
    return originalAncestorPages;
  }

  /**
   * Returns the ancestors in reverse order than the original Confluence page
   * does. The result is a copy of the list for further modification.
   * 
   * @return the ancestor pages, in reverse order. This is, the first ancestor
   *         page will be the top of the hierarchy.
   * @see Collections#reverse(List)
   */
  public List<Page> getReverseAncestors()
  {
    // Copies before reversing, because reversing in place would reorder the list the page hands
    // out; for ancestors [A, B, C] the copy becomes [C, B, A].
    final List<Page> originalAncestorPages = page.getAncestors();
    final List<Page> copy = new ArrayList<Page>(originalAncestorPages);
    Collections.reverse(copy);

    return copy;
  }
}
