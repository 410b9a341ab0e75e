/* Stand-in for the Atlassian plugin framework's TransformerUrlBuilder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.webresource.url.UrlBuilder;

/**
 * Adds the parameters a transformer reads to the resource URL.
 */
public interface TransformerUrlBuilder
{
  void addToUrl(UrlBuilder urlBuilder);
}
