/* Stand-in for Confluence's PageRemoveEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.page;

public class PageRemoveEvent
{}
