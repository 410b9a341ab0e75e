/* Stand-in for Confluence's CreateBlueprintPageRestEntity (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.rest.entities;

import com.atlassian.confluence.plugins.createcontent.services.model.CreateBlueprintPageEntity;

import java.util.Map;

/**
 * The entity of a request to create a blueprint page.
 */
public class CreateBlueprintPageRestEntity implements CreateBlueprintPageEntity
{
  // ********************************* Fields *********************************

  private final String spaceKey;

  private final String contentBlueprintId;

  private final String contentTemplateId;

  private final String contentTemplateKey;

  private final String title;

  private final String viewPermissionsUsers;

  private final Long parentPageId;

  private final String moduleCompleteKey;

  private final Map<String, Object> context;

  private final long spaceId;

  // ****************************** Constructors ******************************

  public CreateBlueprintPageRestEntity(final String spaceKey, final String contentBlueprintId,
      final String contentTemplateId, final String contentTemplateKey, final String title,
      final String viewPermissionsUsers, final Long parentPageId,
      final String moduleCompleteKey, final Map<String, Object> context, final long spaceId)
  {
    this.spaceKey = spaceKey;
    this.contentBlueprintId = contentBlueprintId;
    this.contentTemplateId = contentTemplateId;
    this.contentTemplateKey = contentTemplateKey;
    this.title = title;
    this.viewPermissionsUsers = viewPermissionsUsers;
    this.parentPageId = parentPageId;
    this.moduleCompleteKey = moduleCompleteKey;
    this.context = context;
    this.spaceId = spaceId;
  }

  // ********************************* Methods ********************************

  @Override
  public String getSpaceKey()
  {
    return spaceKey;
  }

  @Override
  public String getContentBlueprintId()
  {
    return contentBlueprintId;
  }

  @Override
  public String getContentTemplateId()
  {
    return contentTemplateId;
  }

  @Override
  public String getContentTemplateKey()
  {
    return contentTemplateKey;
  }

  @Override
  public String getTitle()
  {
    return title;
  }

  @Override
  public String getViewPermissionsUsers()
  {
    return viewPermissionsUsers;
  }

  @Override
  public Long getParentPageId()
  {
    return parentPageId;
  }

  @Override
  public String getModuleCompleteKey()
  {
    return moduleCompleteKey;
  }

  @Override
  public Map<String, Object> getContext()
  {
    return context;
  }
}
