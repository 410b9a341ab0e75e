/* Stand-in for Confluence's BlueprintContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

import java.util.Map;

/**
 * The context a page is created from with a blueprint: the form fields and the values the context
 * providers add. It works on the map it is given, so additions show in that map.
 */
public class BlueprintContext
{
  private final Map<String, Object> map;

  public BlueprintContext(final Map<String, Object> map)
  {
    this.map = map;
  }

  public Object get(final String key)
  {
    return map.get(key);
  }

  public void put(final String key, final Object value)
  {
    map.put(key, value);
  }

  public Map<String, Object> getMap()
  {
    return map;
  }

  public String getSpaceKey()
  {
    return (String) map.get(BlueprintContextKeys.SPACE_KEY.key());
  }

  public String getTemplateLabel()
  {
    return (String) map.get(BlueprintContextKeys.TEMPLATE_LABEL.key());
  }

  public void setTitle(final String title)
  {
    map.put(BlueprintContextKeys.CONTENT_PAGE_TITLE.key(), title);
  }
}
