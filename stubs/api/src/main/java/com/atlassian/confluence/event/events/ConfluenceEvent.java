/* Stand-in for Confluence's ConfluenceEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events;

public class ConfluenceEvent
{}
