/* Stand-in for the Atlassian plugin framework's WebResourceTransformerFactory (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.webresource.transformer;

/**
 * Creates the URL builder and the transformer of a web resource transformer module.
 */
public interface WebResourceTransformerFactory
{
  TransformerUrlBuilder makeUrlBuilder(TransformerParameters parameters);

  UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters parameters);
}
