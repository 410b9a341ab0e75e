/* Stand-in for Confluence's TemplateRemoveEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.template;

public class TemplateRemoveEvent
{}
