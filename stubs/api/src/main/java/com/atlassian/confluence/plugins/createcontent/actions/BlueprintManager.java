/* Stand-in for Confluence's BlueprintManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.actions;

public class BlueprintManager
{}
