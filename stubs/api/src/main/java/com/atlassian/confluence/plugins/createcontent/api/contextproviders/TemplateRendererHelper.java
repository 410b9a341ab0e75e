/* Stand-in for Confluence's TemplateRendererHelper (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

/**
 * The renderer helper a blueprint context provider is built with. The project calls none of its
 * members; it only hands it to {@link AbstractBlueprintContextProvider}.
 */
public class TemplateRendererHelper
{}
