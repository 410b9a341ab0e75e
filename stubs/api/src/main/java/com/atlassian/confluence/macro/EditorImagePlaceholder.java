/* Stand-in for Confluence's EditorImagePlaceholder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

/**
 * A macro that provides its own placeholder image for the editor.
 */
public interface EditorImagePlaceholder
{
  ImagePlaceholder getImagePlaceholder(Map<String, String> parameters, ConversionContext context);
}
