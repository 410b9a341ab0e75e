/* Stand-in for Confluence's ContentTemplateRef (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.impl;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;

import java.util.UUID;

/**
 * A content template of a blueprint, as a part's descriptor declares it (host-facing
 * constructor): its module key, name key, template and context provider.
 */
public class ContentTemplateRef
{
  // ********************************* Fields *********************************

  private final UUID id = UUID.randomUUID();

  private final String moduleCompleteKey;

  private final String i18nNameKey;

  private final PageTemplate pageTemplate;

  private final AbstractBlueprintContextProvider contextProvider;

  private ContentBlueprint parent;

  // ****************************** Constructors ******************************

  /**
   * @param moduleCompleteKey the complete key of the content template module.
   * @param i18nNameKey the i18n key of the template's name.
   * @param pageTemplate the template in storage format.
   * @param contextProvider the provider filling the context before rendering, or
   *          <code>null</code>.
   */
  public ContentTemplateRef(final String moduleCompleteKey, final String i18nNameKey,
      final PageTemplate pageTemplate, final AbstractBlueprintContextProvider contextProvider)
  {
    this.moduleCompleteKey = moduleCompleteKey;
    this.i18nNameKey = i18nNameKey;
    this.pageTemplate = pageTemplate;
    this.contextProvider = contextProvider;
  }

  // ********************************* Methods ********************************

  public UUID getId()
  {
    return id;
  }

  /**
   * @return the id of a user-modified copy of the template; always 0, since the stand-in keeps
   *         only the templates the parts declare.
   */
  public long getTemplateId()
  {
    return 0L;
  }

  public String getModuleCompleteKey()
  {
    return moduleCompleteKey;
  }

  public String getI18nNameKey()
  {
    return i18nNameKey;
  }

  /**
   * @return the blueprint this template belongs to.
   */
  public ContentBlueprint getParent()
  {
    return parent;
  }

  void setParent(final ContentBlueprint parent)
  {
    this.parent = parent;
  }

  public PageTemplate getPageTemplate()
  {
    return pageTemplate;
  }

  public AbstractBlueprintContextProvider getContextProvider()
  {
    return contextProvider;
  }
}
