/* Stand-in for Confluence's CssSubstitutionTransformer (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugin.webresource;

public class CssSubstitutionTransformer
{}
