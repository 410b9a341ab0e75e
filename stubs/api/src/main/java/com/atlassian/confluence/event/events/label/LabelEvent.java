/* Stand-in for Confluence's LabelEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

/**
 * A label was added to or removed from a labelled object.
 */
public class LabelEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  private final Label label;

  private final Labelable labelled;

  public LabelEvent(final Object source, final Label label, final Labelable labelled)
  {
    super(source);
    this.label = label;
    this.labelled = labelled;
  }

  public Label getLabel()
  {
    return label;
  }

  public Labelable getLabelled()
  {
    return labelled;
  }
}
