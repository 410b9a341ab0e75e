/*
 * Immutable holder for a comment's text, the page id and version it belongs to, and an optional
 * link to that version; none of the values are checked, so the strings may be null.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.change;

import org.apache.commons.lang3.StringUtils;

final class Comment
{
  //
  // members
  //

  private final long pageId;
  private final int version;
  private final String urlToVersion;
  private final String comment;

  //
  // constructors
  //

  public Comment(final long pageId, final int version,
      final String urlToVersion, final String comment)
  {
    this.pageId = pageId;
    this.version = version;
    this.urlToVersion = urlToVersion;
    this.comment = comment;
  }

  //
  // methods
  //

  public long getPageId()
  {
    return pageId;
  }

  public int getVersion()
  {
    return version;
  }

  public String getUrlToVersion()
  {
    return urlToVersion;
  }

  /**
   * Treats a null, empty or whitespace-only URL as absent, so callers should test this before
   * rendering a link to the version.
   */
  public boolean hasVersionUrl()
  {
    return StringUtils.isNotBlank(urlToVersion);
  }

  public String getComment()
  {
    return comment;
  }
}
