/*
 * Adapts the Confluence content blueprint service to the ProjectdocBlueprintService interface by
 * passing each page creation request straight to the injected service, with its arguments and
 * result unchanged.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata;

import com.atlassian.confluence.plugins.createcontent.api.exceptions.BlueprintIllegalArgumentException;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.plugins.createcontent.services.model.BlueprintPage;
import com.atlassian.confluence.plugins.createcontent.services.model.CreateBlueprintPageEntity;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * Implementation that delegates all calls to the blueprint service API.
 */
public class WorkaroundBlueprintService2 implements ProjectdocBlueprintService
{
  // ********************************* Fields *********************************

  private final ContentBlueprintService confluenceService;

  // ***************************** Initialization *****************************

  public WorkaroundBlueprintService2(final ContentBlueprintService confluenceService)
  {
    // The delegate is kept for the whole lifetime of this object, and every call is forwarded to
    // it.
    this.confluenceService = confluenceService;
  }

  // ************************** Access and Murators ***************************

  @Override
  public BlueprintPage createPage(CreateBlueprintPageEntity entity, ConfluenceUser creator)
      throws BlueprintIllegalArgumentException
  {
    // Exceptions from the delegate, including BlueprintIllegalArgumentException, reach the caller
    // unchanged.
    return confluenceService.createPage(entity, creator);
  }

  // --------------------------------------------------------------------------

}
