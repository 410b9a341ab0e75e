/* Stand-in for Confluence's LabelRemoveEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.label;

public class LabelRemoveEvent
{}
