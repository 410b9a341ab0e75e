/* Stand-in for Confluence's ContentEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content;

public class ContentEvent
{}
