/* Stand-in for Confluence's AbstractPageHierarchyEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.pagehierarchy;

public class AbstractPageHierarchyEvent
{}
