/* Stand-in for the Atlassian plugin framework's UrlReadingWebResourceTransformer (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.QueryParams;

/**
 * Transforms a web resource with the parameters of the resource URL.
 */
public interface UrlReadingWebResourceTransformer
{
  DownloadableResource transform(TransformableResource transformableResource, QueryParams params);
}
