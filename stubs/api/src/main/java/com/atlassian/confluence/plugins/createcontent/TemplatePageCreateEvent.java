/* Stand-in for Confluence's TemplatePageCreateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;

import java.util.Map;

/**
 * A page was created from a content template.
 */
public class TemplatePageCreateEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  private final Page page;

  private final ContentTemplateRef templateRef;

  private final Map<String, Object> context;

  public TemplatePageCreateEvent(final Object source, final Page page,
      final ContentTemplateRef templateRef, final Map<String, Object> context)
  {
    super(source);
    this.page = page;
    this.templateRef = templateRef;
    this.context = context;
  }

  public Page getPage()
  {
    return page;
  }

  public ContentTemplateRef getTemplateRef()
  {
    return templateRef;
  }

  public Map<String, Object> getContext()
  {
    return context;
  }
}
