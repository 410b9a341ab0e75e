/* Stand-in for Confluence's BaseConfluenceCondition (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/**
 * Base of conditions deciding whether a web interface element is shown.
 */
public abstract class BaseConfluenceCondition
{
  /**
   * Receives the parameters of the condition from the plugin descriptor; the base uses none.
   */
  public void init(final Map<String, String> params) throws PluginParseException
  {
    // no parameters of its own.
  }

  protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
