/* Stand-in for Confluence's DefaultImagePlaceholder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.image.ImageDimensions;

/**
 * An image placeholder holding its URL, chrome flag and dimensions.
 */
public class DefaultImagePlaceholder implements ImagePlaceholder
{
  private final String url;
  private final boolean applyPlaceholderChrome;
  private final ImageDimensions dimensions;

  public DefaultImagePlaceholder(final String url, final boolean applyPlaceholderChrome,
      final ImageDimensions dimensions)
  {
    this.url = url;
    this.applyPlaceholderChrome = applyPlaceholderChrome;
    this.dimensions = dimensions;
  }

  @Override
  public String getUrl()
  {
    return url;
  }

  @Override
  public ImageDimensions getDimensions()
  {
    return dimensions;
  }

  @Override
  public boolean applyPlaceholderChrome()
  {
    return applyPlaceholderChrome;
  }
}
