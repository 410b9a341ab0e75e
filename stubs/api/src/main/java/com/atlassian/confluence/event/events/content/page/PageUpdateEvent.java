/* Stand-in for Confluence's PageUpdateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.page;

public class PageUpdateEvent
{}
