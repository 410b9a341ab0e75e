/* Stand-in for Confluence's TemplateRendererHelper (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent;

/**
 * The older name of the renderer helper a blueprint context provider is built with; the host's
 * one instance serves both names.
 */
public class TemplateRendererHelper
    extends com.atlassian.confluence.plugins.createcontent.api.contextproviders.TemplateRendererHelper
{}
