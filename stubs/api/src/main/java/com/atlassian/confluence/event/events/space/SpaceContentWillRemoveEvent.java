/* Stand-in for Confluence's SpaceContentWillRemoveEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.space;

public class SpaceContentWillRemoveEvent
{}
