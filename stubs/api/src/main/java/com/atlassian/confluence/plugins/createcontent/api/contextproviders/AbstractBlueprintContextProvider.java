/* Stand-in for Confluence's AbstractBlueprintContextProvider (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

public class AbstractBlueprintContextProvider
{}
