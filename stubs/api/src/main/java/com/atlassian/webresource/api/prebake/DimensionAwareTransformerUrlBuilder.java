/* Stand-in for the Atlassian web resource manager's DimensionAwareTransformerUrlBuilder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.webresource.api.prebake;

import com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder;
import com.atlassian.plugin.webresource.url.UrlBuilder;

/**
 * A transformer URL builder that can also add the parameters of one coordinate.
 */
public interface DimensionAwareTransformerUrlBuilder extends TransformerUrlBuilder
{
  void addToUrl(UrlBuilder urlBuilder, Coordinate coordinate);
}
