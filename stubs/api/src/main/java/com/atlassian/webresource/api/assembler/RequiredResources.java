/* Stand-in for the Atlassian web resource manager's RequiredResources (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.webresource.api.assembler;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Records the complete keys of the web resources required, in the order first required.
 */
public class RequiredResources
{
  private final Set<String> webResources = Collections.synchronizedSet(new LinkedHashSet<>());

  public RequiredResources requireWebResource(final String moduleCompleteKey)
  {
    // Keys are only recorded; nothing here writes them into a page, as the real assembler does.
    webResources.add(moduleCompleteKey);
    return this;
  }
}
