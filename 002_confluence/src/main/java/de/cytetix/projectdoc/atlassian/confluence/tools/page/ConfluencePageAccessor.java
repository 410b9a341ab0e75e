/*
 * Declares two page lookups, one by numeric id and one by space key and title, and either may
 * return null.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.atlassian.confluence.pages.Page;

import javax.annotation.Nullable;

public interface ConfluencePageAccessor
{
  @Nullable
  Page getPage(long pageId);

  @Nullable
  Page getPage(String spaceKey, String pageTitle);
}
