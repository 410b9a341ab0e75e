/* Stand-in for Confluence's TemplateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.template;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/**
 * An event on a page template.
 */
public class TemplateEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  public TemplateEvent(final Object source)
  {
    super(source);
  }
}
