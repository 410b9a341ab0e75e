/* Stand-in for Confluence's TemplateRemoveEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.template;

import com.atlassian.confluence.pages.templates.PageTemplate;

/**
 * A page template was removed.
 */
public class TemplateRemoveEvent extends TemplateEvent
{
  private static final long serialVersionUID = 1L;

  private final PageTemplate template;

  public TemplateRemoveEvent(final Object source, final PageTemplate template)
  {
    super(source);
    this.template = template;
  }

  public PageTemplate getTemplate()
  {
    return template;
  }
}
