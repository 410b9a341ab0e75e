/* Stand-in for Confluence's LabelRemoveEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

public class LabelRemoveEvent extends LabelEvent
{
  private static final long serialVersionUID = 1L;

  public LabelRemoveEvent(final Object source, final Label label, final Labelable labelled)
  {
    super(source, label, labelled);
  }
}
