/* Stand-in for Confluence's SpaceRemoveEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.space;

public class SpaceRemoveEvent
{}
