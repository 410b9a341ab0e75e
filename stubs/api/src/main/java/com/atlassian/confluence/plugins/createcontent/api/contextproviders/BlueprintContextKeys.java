/* Stand-in for Confluence's BlueprintContextKeys (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

/**
 * The keys of the blueprint context that the host reads or fills.
 */
public enum BlueprintContextKeys
{
  /** The key of the space the page is created in. */
  SPACE_KEY("spaceKey"),

  /** The title of the page to create. */
  CONTENT_PAGE_TITLE("ContentPageTitle"),

  /** Whether the title is taken as given, without a prefix. */
  NO_PAGE_TITLE_PREFIX("NoPageTitlePrefix"),

  /** The label of the template the page is created from. */
  TEMPLATE_LABEL("templateLabel"),

  /** What to show after creating: the page's view or its editor. */
  CREATE_RESULT("createResult");

  private final String key;

  BlueprintContextKeys(final String key)
  {
    this.key = key;
  }

  public String key()
  {
    return key;
  }
}
