/* Stand-in for the Atlassian renderer's RenderContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.renderer;

import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.core.ContentEntityObject;

/**
 * The context of a rendering: the entity rendered, its space and the kind of output. A plain
 * render context has neither entity nor space; Confluence's page context (a subclass) has them.
 */
public class RenderContext
{
  // ********************************* Fields *********************************

  private final ContentEntityObject entity;
  private final String spaceKey;
  private String outputType = ConversionContextOutputType.DISPLAY.value();

  // ****************************** Initialization ****************************

  public RenderContext()
  {
    this(null, null);
  }

  /**
   * For the page context: a rendering of the entity (may be {@code null}) in the space.
   */
  protected RenderContext(final ContentEntityObject entity, final String spaceKey)
  {
    this.entity = entity;
    this.spaceKey = spaceKey;
  }

  // ********************************* Methods ********************************

  public ContentEntityObject getEntity()
  {
    return entity;
  }

  public String getSpaceKey()
  {
    return spaceKey;
  }

  public String getOutputType()
  {
    return outputType;
  }

  public void setOutputType(final String outputType)
  {
    this.outputType = outputType;
  }
}
