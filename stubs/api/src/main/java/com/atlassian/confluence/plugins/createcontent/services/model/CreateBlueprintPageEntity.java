/* Stand-in for Confluence's CreateBlueprintPageEntity (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.services.model;

import java.util.Map;

/**
 * What to create a blueprint page from.
 */
public interface CreateBlueprintPageEntity
{
  String getSpaceKey();

  /**
   * @return the id of the blueprint; if blank, the blueprint is found by module key.
   */
  String getContentBlueprintId();

  /**
   * @return the id of the template; if blank, the template is found by key.
   */
  String getContentTemplateId();

  /**
   * @return the key of the template; if blank, the blueprint's first template is used.
   */
  String getContentTemplateKey();

  String getTitle();

  String getViewPermissionsUsers();

  /**
   * @return the id of the parent page; <code>null</code> or 0 for none.
   */
  Long getParentPageId();

  /**
   * @return the complete key of the blueprint module.
   */
  String getModuleCompleteKey();

  Map<String, Object> getContext();
}
