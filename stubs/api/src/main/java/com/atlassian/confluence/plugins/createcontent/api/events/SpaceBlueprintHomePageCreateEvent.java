/* Stand-in for Confluence's SpaceBlueprintHomePageCreateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.events;

public class SpaceBlueprintHomePageCreateEvent
{}
