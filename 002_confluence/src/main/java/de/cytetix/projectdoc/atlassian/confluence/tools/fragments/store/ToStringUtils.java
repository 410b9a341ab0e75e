package de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragmentId;

/**
 * Utilities to generate string representations of entries and collections of
 * entries.
 */
final class ToStringUtils
{
  // ////////////////////////////////////////////////////////////////////////
  // CONSTRUCTORS

  /**
   * Utility class to hide implicit constructor.
   */
  private ToStringUtils()
  {
    // utility class
  }

  // ////////////////////////////////////////////////////////////////////////
  // OBJECT

  /**
   * Pretty prints a cached page fragment.
   * 
   * @param fragment
   *          the cached fragment.
   * 
   * @return a pretty print of the fragment.
   */
  static String toString(final AoPageFragment fragment)
  {
    final StringBuilder buffer = new StringBuilder(64);
    return toString(buffer, fragment).toString();
  }

  /**
   * Appends a pretty print of a cached page fragment to the buffer.
   * 
   * @param buffer
   *          the buffer to append to.
   * @param fragment
   *          the cached fragment.
   * 
   * @return the buffer with the pretty print appended.
   */
  static StringBuilder toString(final StringBuilder buffer,
      final AoPageFragment fragment)
  {
    buffer.append("id=").append(fragment.getUuid());
    buffer.append(" pageId=").append(fragment.getPageId());
    buffer.append(" fragmentId =").append(fragment.getFragmentId());
    buffer.append(" headingLevel=").append(fragment.getHeadingLevel());
    buffer.append(" projectdocRole=").append(fragment.getProjectdocRole());
    final String content = fragment.getContent();
    // A null content is shown with size 0, the same as an empty one.
    buffer.append(" content size=")
        .append(content != null ? Integer.valueOf(content.length()) : "0");

    return buffer;
  }

  /**
   * Pretty prints a group of page fragments (with transcluded content).
   * 
   * @param aoFragments
   *          the cached fragments.
   * 
   * @return a pretty print of the fragments in the array.
   */
  public static String toString(final AoPageFragment[] aoFragments)
  {
    // Allows 64 characters per fragment as the initial capacity; the buffer grows beyond that if
    // needed.
    final StringBuilder buffer = new StringBuilder(64 * aoFragments.length);
    for (final AoPageFragment aoFragment: aoFragments)
    {
      // Appends each fragment's own toString, not the pretty print from toString(AoPageFragment),
      // with one line per fragment.
      buffer.append(aoFragment).append('\n');
    }
    return buffer.toString();
  }

  /**
   * Pretty prints a fragment id.
   * 
   * @param fragmentId
   *          the fragment id to pretty print.
   * @return the pretty print.
   */
  public static String toString(final PageFragmentId fragmentId)
  {
    final StringBuilder buffer = new StringBuilder(64);
    buffer.append("id=").append(fragmentId.getIdString());
    buffer.append(" pageId=").append(fragmentId.getPageId());
    buffer.append(" fragmentId=").append(fragmentId.getFragmentId());
    return buffer.toString();
  }

  /**
   * Pretty prints the provided content.
   * 
   * @param content
   *          the content to pretty print.
   * 
   * @return The pretty print of the provided content.
   */
  public static String toString(final Content content)
  {
    final StringBuilder buffer = new StringBuilder(64);
    buffer
        .append(content.toString().length())
        .append(", ")
        .append(content.getTranscludingContext());
    return buffer.toString();
  }

  // ////////////////////////////////////////////////////////////////////////
}
