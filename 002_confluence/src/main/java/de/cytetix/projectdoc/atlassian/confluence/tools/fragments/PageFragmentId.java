package de.cytetix.projectdoc.atlassian.confluence.tools.fragments;

import java.io.Serializable;

/**
 * Represents a unique ID of a page fragment.
 */
public class PageFragmentId implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * The name of the property that is used at storage format to fully specify
   * the ID of a transcluded page. The format is
   * {@code {PAGE_ID}://{FRAGMENT_NAME}}.
   */
  public static final String TRANSCLUSION_ID_SPECIFIER =
      "projectdoc.transclusion.id-specifier";

  private final String id;
  private final long pageId;
  private final String fragmentId;

  public PageFragmentId(long pageId, String fragmentId)
  {
    this.pageId = pageId;
    this.fragmentId = fragmentId;

    // A null fragment id becomes the literal text "null", so it compares equal to a fragment
    // really named "null".
    this.id = String.valueOf(pageId) + "://" + fragmentId;
  }

  public String getIdString()
  {
    return id;
  }

  public long getPageId()
  {
    return pageId;
  }

  public String getFragmentId()
  {
    return fragmentId;
  }

  @Override
  public int hashCode()
  {
    return id.hashCode();
  }

  @Override
  public boolean equals(Object object)
  {
    if (this == object)
      return true;
    if (object == null || getClass() != object.getClass())
      return false;

    final PageFragmentId other = (PageFragmentId) object;

    return id.equals(other.id);
  }

  @Override
  public String toString()
  {
    return id;
  }
}
