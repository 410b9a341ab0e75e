package de.cytetix.projectdoc.prjmgmt;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Date;

/**
 * Populates the context of a template with the values about its creation: the marker,
 * creation date and time in the user's format, the name of the space and the title of the parent
 * page.
 */
public class TemplateContextPopulator
{
  // --- members ----------------------------------------------------------------------------------

  private final BlueprintContext blueprintContext;

  /**
   * Provides the date formatter, so creation date and time follow this user's settings.
   */
  private final ProjectdocUser user;

  private final SpaceAdminCenter spaceAdminCenter;

  private final PageManager pageManager;

  // --- construction -----------------------------------------------------------------------------

  public TemplateContextPopulator(final BlueprintContext blueprintContext,
      final ProjectdocUser user, final SpaceAdminCenter spaceAdminCenter,
      final PageManager pageManager)
  {
    this.blueprintContext = blueprintContext;
    this.user = user;
    this.spaceAdminCenter = spaceAdminCenter;
    this.pageManager = pageManager;
  }

  // --- business ---------------------------------------------------------------------------------

  public void populate()
  {
    // The marker is the String "true", not a Boolean.
    blueprintContext.put("projectdoc", "true");

    // One instant feeds both date and time, so the two cannot fall on different sides of a minute.
    final Date now = new Date();
    final DateFormatter formatter = user.getDateFormatter();
    blueprintContext.put("projectdoc.doctype.common.creationDate", formatter.format(now));
    blueprintContext.put("projectdoc.doctype.common.creationTime", formatter.formatTime(now));

    // The space comes from the space's console; without a space the name is left out.
    final Space space =
        spaceAdminCenter.createConsoleFor(blueprintContext.getSpaceKey()).getSpace();
    // A console without a space leaves spaceName unset.
    if (space != null)
    {
      blueprintContext.put("spaceName", space.getName());
    }

    // Only a numeric String id refers to a parent page.
    final Object parentPageId = blueprintContext.get("parentPageId");
    // The pattern rejects empty, signed and non-digit ids before parseLong; a digit string beyond
    // the long range still throws NumberFormatException.
    if (parentPageId instanceof String && ((String) parentPageId).matches("\\d+"))
    {
      final Page parentPage = pageManager.getPage(Long.parseLong((String) parentPageId));
      // An id without a page leaves parentPageTitle unset.
      if (parentPage != null)
      {
        blueprintContext.put("parentPageTitle", parentPage.getTitle());
      }
    }
  }
}
