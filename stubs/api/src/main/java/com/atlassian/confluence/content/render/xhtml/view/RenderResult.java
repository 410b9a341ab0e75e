/* Stand-in for Confluence's RenderResult (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml.view;

/**
 * The view of one storage format fragment, or the error message if the conversion failed.
 */
public class RenderResult
{
  // ********************************* Fields *********************************

  private final String render;
  private final boolean successful;

  // ****************************** Initialization ****************************

  public RenderResult(final String render, final boolean successful)
  {
    this.render = render;
    this.successful = successful;
  }

  // ********************************* Methods ********************************

  public String getRender()
  {
    return render;
  }

  public boolean isSuccessful()
  {
    return successful;
  }
}
