/* Stand-in for Confluence's ContentPermissionEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.security;

public class ContentPermissionEvent
{}
