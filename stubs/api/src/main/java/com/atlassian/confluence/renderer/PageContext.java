/* Stand-in for Confluence's PageContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.content.render.xhtml.HtmlElementIdCreator;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.renderer.RenderContext;

/**
 * The context of rendering content: the content, its space, the output type
 * and the creator of the element ids unique on the rendered page.
 */
public class PageContext extends RenderContext
{
  // ********************************* Fields *********************************

  private final ContentEntityObject entity;

  private final String spaceKey;

  private String outputType;

  private final HtmlElementIdCreator elementIdCreator = new HtmlElementIdCreator();

  // ****************************** Initializers ******************************

  /**
   * Creates the context of rendering without content and space.
   */
  public PageContext()
  {
    this((String) null);
  }

  /**
   * Creates the context of rendering in the space, without content.
   */
  public PageContext(final String spaceKey)
  {
    this.entity = null;
    this.spaceKey = spaceKey;
  }

  /**
   * Creates the context of rendering the content, in its space if it has one.
   */
  public PageContext(final ContentEntityObject entity)
  {
    this.entity = entity;
    this.spaceKey = entity instanceof SpaceContentEntityObject
        ? ((SpaceContentEntityObject) entity).getSpaceKey() : null;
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

  /**
   * Returns the title of the content, or {@code null} without content.
   */
  public String getPageTitle()
  {
    return entity != null ? entity.getTitle() : null;
  }

  public String getOutputType()
  {
    return outputType;
  }

  public void setOutputType(final String outputType)
  {
    this.outputType = outputType;
  }

  public HtmlElementIdCreator getElementIdCreator()
  {
    return elementIdCreator;
  }
}
