/* Stand-in for Confluence's AbstractBlueprintContextProvider (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

import java.util.Map;

/**
 * Base of the context providers of blueprint templates: fills the blueprint context before the
 * template is rendered.
 */
public abstract class AbstractBlueprintContextProvider
{
  private final TemplateRendererHelper templateRendererHelper;

  protected AbstractBlueprintContextProvider()
  {
    this(null);
  }

  protected AbstractBlueprintContextProvider(final TemplateRendererHelper templateRendererHelper)
  {
    this.templateRendererHelper = templateRendererHelper;
  }

  protected abstract BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext);

  /**
   * Runs the provider on the context (host-facing).
   *
   * @param context the context of the page to create; the provider adds its values to it.
   * @return the map of the context the provider returns.
   */
  public Map<String, Object> getContextMap(final Map<String, Object> context)
  {
    return updateBlueprintContext(new BlueprintContext(context)).getMap();
  }
}
