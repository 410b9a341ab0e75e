/* Stand-in for the Atlassian platform's DimensionAwareTransformerUrlBuilder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.webresource.api.prebake;

public class DimensionAwareTransformerUrlBuilder
{}
