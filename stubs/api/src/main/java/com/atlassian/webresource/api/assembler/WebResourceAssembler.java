/* Stand-in for the Atlassian web resource manager's WebResourceAssembler (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.webresource.api.assembler;

/**
 * Assembles the resources of a page.
 */
public class WebResourceAssembler
{
  private final RequiredResources resources = new RequiredResources();

  public RequiredResources resources()
  {
    return resources;
  }
}
