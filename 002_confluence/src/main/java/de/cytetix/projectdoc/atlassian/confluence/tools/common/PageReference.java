package de.cytetix.projectdoc.atlassian.confluence.tools.common;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import javax.annotation.Nullable;

/**
 * Interface to be implemented by classes wishing to identify a confluence
 * page.
 */
public interface PageReference
{
  /**
   * Resolves the referenced page, or returns null if it cannot be found. Implementations may
   * ignore either manager.
   */
  @Nullable
  Page getPage(SpaceManager spaceManager, PageManager pageManager);

  @Nullable
  String getSpaceKey(PageManager pageManager);

  @Nullable
  String getPageTitle(SpaceManager spaceManager, PageManager pageManager);

  /**
   * Only id-based references return a value here; title-based ones return null.
   */
  @Nullable
  Long getPageId();
}
