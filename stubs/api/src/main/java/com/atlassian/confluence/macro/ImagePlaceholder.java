/* Stand-in for Confluence's ImagePlaceholder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.image.ImageDimensions;

/**
 * The image the editor shows in place of a macro.
 */
public interface ImagePlaceholder
{
  String getUrl();

  ImageDimensions getDimensions();

  boolean applyPlaceholderChrome();
}
