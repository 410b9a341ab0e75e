/* Stand-in for the Atlassian plugin framework's WebResourceTransformer (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.servlet.DownloadableResource;

import org.dom4j.Element;

/**
 * Transforms a web resource; configured by its element in the plugin descriptor.
 */
public interface WebResourceTransformer
{
  DownloadableResource transform(Element configElement, ResourceLocation location,
      String filePath, DownloadableResource nextResource);
}
