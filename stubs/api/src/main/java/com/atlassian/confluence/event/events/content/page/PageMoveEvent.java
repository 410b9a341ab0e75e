/* Stand-in for Confluence's PageMoveEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.page;

public class PageMoveEvent
{}
