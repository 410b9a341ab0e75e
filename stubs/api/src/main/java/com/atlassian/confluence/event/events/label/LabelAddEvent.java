/* Stand-in for Confluence's LabelAddEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.label;

public class LabelAddEvent
{}
