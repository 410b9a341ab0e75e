/* Stand-in for Confluence's ContentBlueprint (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.impl;

import java.util.List;
import java.util.UUID;

/**
 * A blueprint as a part's descriptor declares it (host-facing constructor): its content templates
 * and its index page.
 */
public class ContentBlueprint
{
  // ********************************* Fields *********************************

  private final UUID id = UUID.randomUUID();

  private final String moduleCompleteKey;

  private final String spaceKey;

  private final String indexKey;

  private final String indexPageTitle;

  private final boolean indexDisabled;

  private final List<ContentTemplateRef> contentTemplateRefs;

  private final ContentTemplateRef indexPageTemplateRef;

  private String createResult;

  // ****************************** Constructors ******************************

  /**
   * @param moduleCompleteKey the complete key of the blueprint module.
   * @param spaceKey the key of the space the blueprint belongs to, or <code>null</code> for a
   *          blueprint of the whole site.
   * @param indexKey the key of the index: the label of the pages created with the blueprint.
   * @param indexPageTitle the title of the index page.
   * @param indexDisabled whether the blueprint has no index page.
   * @param contentTemplateRefs the content templates; the blueprint becomes their parent.
   * @param indexPageTemplateRef the template of the index page, or <code>null</code>.
   */
  public ContentBlueprint(final String moduleCompleteKey, final String spaceKey,
      final String indexKey, final String indexPageTitle, final boolean indexDisabled,
      final List<ContentTemplateRef> contentTemplateRefs,
      final ContentTemplateRef indexPageTemplateRef)
  {
    this.moduleCompleteKey = moduleCompleteKey;
    this.spaceKey = spaceKey;
    this.indexKey = indexKey;
    this.indexPageTitle = indexPageTitle;
    this.indexDisabled = indexDisabled;
    this.contentTemplateRefs = contentTemplateRefs;
    this.indexPageTemplateRef = indexPageTemplateRef;
    for (final ContentTemplateRef ref : contentTemplateRefs)
    {
      ref.setParent(this);
    }
    if (indexPageTemplateRef != null)
    {
      indexPageTemplateRef.setParent(this);
    }
  }

  // ********************************* Methods ********************************

  public UUID getId()
  {
    return id;
  }

  public String getModuleCompleteKey()
  {
    return moduleCompleteKey;
  }

  public String getSpaceKey()
  {
    return spaceKey;
  }

  public String getIndexKey()
  {
    return indexKey;
  }

  public String getIndexPageTitle()
  {
    return indexPageTitle;
  }

  public boolean isIndexDisabled()
  {
    return indexDisabled;
  }

  public List<ContentTemplateRef> getContentTemplateRefs()
  {
    return contentTemplateRefs;
  }

  /**
   * @return the first content template, or <code>null</code> if there is none.
   */
  public ContentTemplateRef getFirstContentTemplateRef()
  {
    return contentTemplateRefs.isEmpty() ? null : contentTemplateRefs.get(0);
  }

  public ContentTemplateRef getIndexPageTemplateRef()
  {
    return indexPageTemplateRef;
  }

  /**
   * @param createResult what to show after creating a page: <code>view</code> or
   *          <code>edit</code>.
   */
  public void setCreateResult(final String createResult)
  {
    this.createResult = createResult;
  }
}
