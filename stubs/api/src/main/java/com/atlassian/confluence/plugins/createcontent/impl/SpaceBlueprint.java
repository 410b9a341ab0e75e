/* Stand-in for Confluence's SpaceBlueprint (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.impl;

/**
 * A space blueprint as a part's descriptor declares it (host-facing constructor).
 */
public class SpaceBlueprint
{
  private final String moduleCompleteKey;

  private final String i18nNameKey;

  public SpaceBlueprint(final String moduleCompleteKey, final String i18nNameKey)
  {
    this.moduleCompleteKey = moduleCompleteKey;
    this.i18nNameKey = i18nNameKey;
  }

  public String getModuleCompleteKey()
  {
    return moduleCompleteKey;
  }

  public String getI18nNameKey()
  {
    return i18nNameKey;
  }
}
