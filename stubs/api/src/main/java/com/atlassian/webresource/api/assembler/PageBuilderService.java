/* Stand-in for the Atlassian web resource manager's PageBuilderService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.webresource.api.assembler;

/**
 * Gives access to the assembler that records the web resources the rendered pages require.
 */
public class PageBuilderService
{
  private final WebResourceAssembler assembler = new WebResourceAssembler();

  public WebResourceAssembler assembler()
  {
    return assembler;
  }
}
