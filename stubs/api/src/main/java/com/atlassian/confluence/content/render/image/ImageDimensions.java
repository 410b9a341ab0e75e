/* Stand-in for Confluence's ImageDimensions (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.image;

/**
 * Width and height of an image in pixels; {@link #EMPTY} leaves both open.
 */
public class ImageDimensions
{
  public static final ImageDimensions EMPTY = new ImageDimensions(-1, -1);

  private final int width;
  private final int height;

  public ImageDimensions(final int width, final int height)
  {
    this.width = width;
    this.height = height;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }
}
