/* Stand-in for Confluence's BlueprintManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.actions;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.spaces.Space;

import java.util.HashMap;

/**
 * Knows the index pages of blueprints.
 */
public class BlueprintManager
{
  private final PageManager pageManager;

  public BlueprintManager(final PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  public String getIndexPageTitle(final ContentBlueprint blueprint)
  {
    return blueprint.getIndexPageTitle();
  }

  /**
   * Creates the index page of the blueprint in the space unless a page with its title exists; its
   * body is the rendered index template, or empty without one. The stand-in has no sidebar to pin
   * the page to.
   *
   * @return the index page, or <code>null</code> if the blueprint has no index.
   */
  public Page createAndPinIndexPage(final ContentBlueprint blueprint, final Space space)
  {
    if (blueprint.isIndexDisabled())
    {
      return null;
    }
    final String title = getIndexPageTitle(blueprint);
    final Page existing = pageManager.getPage(space.getKey(), title);
    if (existing != null)
    {
      return existing;
    }

    final ContentTemplateRef templateRef = blueprint.getIndexPageTemplateRef();
    final Page indexPage = new Page();
    indexPage.setSpace(space);
    indexPage.setTitle(title);
    indexPage.setBodyAsString(templateRef != null ? BlueprintContentGenerator
        .render(templateRef.getPageTemplate().getContent(), new HashMap<String, Object>()) : "");
    pageManager.saveContentEntity(indexPage, DefaultSaveContext.DEFAULT);
    return indexPage;
  }
}
