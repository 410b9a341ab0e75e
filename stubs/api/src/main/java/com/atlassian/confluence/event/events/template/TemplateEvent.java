/* Stand-in for Confluence's TemplateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.template;

public class TemplateEvent
{}
