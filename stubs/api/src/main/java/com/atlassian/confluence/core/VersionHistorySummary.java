/* Stand-in for Confluence's VersionHistorySummary (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.Date;

/**
 * The summary of one version of content.
 */
public class VersionHistorySummary
{
  // ********************************* Fields *********************************

  private final long id;

  private final int version;

  private final Date lastModificationDate;

  private final ConfluenceUser lastModifier;

  private final String versionComment;

  // ****************************** Initializers ******************************

  /**
   * Summarizes the given version of content.
   */
  public VersionHistorySummary(final ContentEntityObject entity)
  {
    this.id = entity.getId();
    this.version = entity.getVersion();
    this.lastModificationDate = entity.getLastModificationDate();
    this.lastModifier = entity.getLastModifier();
    this.versionComment = entity.getVersionComment();
  }

  // ********************************* Methods ********************************

  /**
   * Returns the id of the content object of this version.
   */
  public long getId()
  {
    return id;
  }

  public int getVersion()
  {
    return version;
  }

  public Date getLastModificationDate()
  {
    return lastModificationDate;
  }

  public ConfluenceUser getLastModifier()
  {
    return lastModifier;
  }

  public String getVersionComment()
  {
    return versionComment;
  }

  public boolean isVersionCommentAvailable()
  {
    return StringUtils.isNotBlank(versionComment);
  }

  /**
   * Returns the version comment as HTML.
   */
  public String getRenderedVersionComment()
  {
    return versionComment != null
        ? StringEscapeUtils.escapeHtml4(versionComment) : "";
  }
}
