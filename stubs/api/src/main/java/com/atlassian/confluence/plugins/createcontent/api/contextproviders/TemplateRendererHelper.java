/* Stand-in for Confluence's TemplateRendererHelper (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

public class TemplateRendererHelper
{}
