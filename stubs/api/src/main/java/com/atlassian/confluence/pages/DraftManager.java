/* Stand-in for Confluence's DraftManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Objects;

/**
 * Finds drafts, which are saved with the page manager.
 */
public class DraftManager
{
  // ********************************* Fields *********************************

  private final PageManager pageManager;

  // ****************************** Initializers ******************************

  public DraftManager(final PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  // ********************************* Methods ********************************

  /**
   * Returns the draft with the given id, or {@code null}.
   */
  public Draft getDraft(final long id)
  {
    final ContentEntityObject entity = pageManager.getById(id);
    return entity instanceof Draft ? (Draft) entity : null;
  }

  /**
   * Returns the user's draft of the content of the type in the space, or
   * {@code null}.
   */
  public Draft findDraft(final long pageId, final String userName,
      final String type, final String spaceKey)
  {
    for (final ContentEntityObject entity : pageManager.getEntities())
    {
      if (entity instanceof Draft)
      {
        final Draft draft = (Draft) entity;
        if (draft.pageId == pageId && Objects.equals(type, draft.draftType)
            && Objects.equals(spaceKey, draft.getDraftSpaceKey())
            && draft.getCreator() != null
            && draft.getCreator().getName().equals(userName))
        {
          return draft;
        }
      }
    }
    return null;
  }
}
