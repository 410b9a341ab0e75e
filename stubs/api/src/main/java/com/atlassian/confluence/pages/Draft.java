/* Stand-in for Confluence's Draft (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/**
 * The unpublished draft of content of a type (such as {@code page}) in a
 * space, of the content with the given id (0 for new content); drafts are
 * saved with the {@link PageManager}, the creator owning the draft.
 */
public class Draft extends ContentEntityObject
{
  // ********************************* Fields *********************************

  final long pageId;

  final String draftType;

  private final String draftSpaceKey;

  // ****************************** Initializers ******************************

  public Draft(final long pageId, final String draftType,
      final String draftSpaceKey)
  {
    this.pageId = pageId;
    this.draftType = draftType;
    this.draftSpaceKey = draftSpaceKey;
  }

  // ********************************* Methods ********************************

  public String getDraftSpaceKey()
  {
    return draftSpaceKey;
  }

  @Override
  public String getType()
  {
    return "draft";
  }

  @Override
  public String getUrlPath()
  {
    return "/pages/resumedraft.action?draftId=" + getId();
  }
}
