/* Stand-in for Confluence's ContentBlueprintService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.services;

public class ContentBlueprintService
{}
