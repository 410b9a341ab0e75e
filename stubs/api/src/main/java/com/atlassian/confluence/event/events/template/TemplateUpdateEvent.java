/* Stand-in for Confluence's TemplateUpdateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.template;

import com.atlassian.confluence.pages.templates.PageTemplate;

/**
 * A page template was updated.
 */
public class TemplateUpdateEvent extends TemplateEvent
{
  private static final long serialVersionUID = 1L;

  private final PageTemplate newTemplate;

  public TemplateUpdateEvent(final Object source, final PageTemplate newTemplate)
  {
    super(source);
    this.newTemplate = newTemplate;
  }

  public PageTemplate getNewTemplate()
  {
    return newTemplate;
  }
}
