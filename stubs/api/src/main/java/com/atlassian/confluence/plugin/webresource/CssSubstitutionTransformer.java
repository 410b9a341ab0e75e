/* Stand-in for Confluence's CssSubstitutionTransformer (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugin.webresource;

import java.util.Collections;
import java.util.Map;

/**
 * Substitutes <code>@name</code> variables in CSS web resources.
 */
public class CssSubstitutionTransformer
{
  /**
   * The variables and their values. The host serves at the root of its address, so the context
   * path is empty.
   */
  public static class VariableMap
  {
    public Map<String, String> getVariableMap(final boolean emitSoyWarning)
    {
      return Collections.singletonMap("contextPath", "");
    }
  }
}
