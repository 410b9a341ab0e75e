/* Stand-in for Confluence's PageTrashedEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.page;

public class PageTrashedEvent
{}
