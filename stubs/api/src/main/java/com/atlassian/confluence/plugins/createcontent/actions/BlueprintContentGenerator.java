/* Stand-in for Confluence's BlueprintContentGenerator (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.actions;

public class BlueprintContentGenerator
{}
