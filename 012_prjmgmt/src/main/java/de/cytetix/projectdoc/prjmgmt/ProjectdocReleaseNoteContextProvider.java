/*
 * Fills the blueprint context for release note pages. When a user is logged in, a
 * TemplateContextPopulator built from the user helper, space admin center and page manager fills
 * the context, and then space-key entries are added. The finishing step runs in every case.
 */
package de.cytetix.projectdoc.prjmgmt;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

public class ProjectdocReleaseNoteContextProvider extends AbstractProjectDocContextProvider
{
  private final ProjectdocUser user;
  private final PageManager pageManager;
  private final SpaceAdminCenter spaceAdminCenter;

  public ProjectdocReleaseNoteContextProvider(final ProjectdocUser user,
      final PageManager pageManager, final SpaceAdminCenter spaceAdminCenter)
  {
    this.user = user;
    this.pageManager = pageManager;
    this.spaceAdminCenter = spaceAdminCenter;
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // The user comes from a thread local, so it is null for requests with no logged-in user, and
    // both population steps are then skipped.
    final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
    if (confluenceUser != null)
    {
      final TemplateContextPopulator populator =
          new TemplateContextPopulator(blueprintContext, user, spaceAdminCenter,
              pageManager);
      populator.populate();

      addSpaceKeyElementContext(blueprintContext);
    }
    // Runs whether or not a user was found; the same context object that came in is returned.
    updateContextFinally(blueprintContext);
    return blueprintContext;
  }
}
