/* Stand-in for Confluence's DefaultPluginPageTemplateHelper (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.template;

public class DefaultPluginPageTemplateHelper
{}
