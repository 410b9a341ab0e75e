/* Stand-in for Confluence's CreateBlueprintPageRequest (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.services.model;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;

/**
 * A request to create a blueprint page, with space, parent, blueprint and template resolved.
 */
public class CreateBlueprintPageRequest
{
  // ********************************* Fields *********************************

  private final Space space;

  private final String title;

  private final String viewPermissionsUsers;

  private final Page parentPage;

  private final Map<String, Object> context;

  private final ContentTemplateRef contentTemplateRef;

  private final ConfluenceUser creator;

  private final ContentBlueprint contentBlueprint;

  // ****************************** Constructors ******************************

  public CreateBlueprintPageRequest(final Space space, final String title,
      final String viewPermissionsUsers, final Page parentPage, final Map<String, Object> context,
      final ContentTemplateRef contentTemplateRef, final ConfluenceUser creator,
      final ContentBlueprint contentBlueprint)
  {
    this.space = space;
    this.title = title;
    this.viewPermissionsUsers = viewPermissionsUsers;
    this.parentPage = parentPage;
    this.context = context;
    this.contentTemplateRef = contentTemplateRef;
    this.creator = creator;
    this.contentBlueprint = contentBlueprint;
  }

  // ********************************* Methods ********************************

  public Space getSpace()
  {
    return space;
  }

  public String getTitle()
  {
    return title;
  }

  public String getViewPermissionsUsers()
  {
    return viewPermissionsUsers;
  }

  public Page getParentPage()
  {
    return parentPage;
  }

  public Map<String, Object> getContext()
  {
    return context;
  }

  public ContentTemplateRef getContentTemplateRef()
  {
    return contentTemplateRef;
  }

  public ConfluenceUser getCreator()
  {
    return creator;
  }

  public ContentBlueprint getContentBlueprint()
  {
    return contentBlueprint;
  }
}
