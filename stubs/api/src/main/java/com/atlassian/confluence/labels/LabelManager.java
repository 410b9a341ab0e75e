/* Stand-in for Confluence's LabelManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets and removes labels, with their events published by the page manager, and finds the
 * spaces that carry a label (on their description).
 */
public class LabelManager
{
  // ********************************* Fields *********************************

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  // ****************************** Initializers ******************************

  public LabelManager(final SpaceManager spaceManager, final PageManager pageManager)
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
  }

  // ********************************* Methods ********************************

  /**
   * Sets the label, unless it is set already.
   */
  public void addLabel(final Labelable labelable, final Label label)
  {
    synchronized (labelable)
    {
      if (labelable.getLabels().contains(label))
      {
        return;
      }
      labelable.addLabelling(new Labelling(label));
    }
    publish(new LabelAddEvent(this, label, labelable));
  }

  /**
   * Removes the label, if it is set.
   */
  public void removeLabel(final Labelable labelable, final Label label)
  {
    synchronized (labelable)
    {
      final int index = labelable.getLabels().indexOf(label);
      if (index < 0)
      {
        return;
      }
      labelable.removeLabelling(labelable.getLabellings().get(index));
    }
    publish(new LabelRemoveEvent(this, label, labelable));
  }

  private void publish(final LabelEvent event)
  {
    pageManager.publish(event,
        event.getLabelled() instanceof Page ? (Page) event.getLabelled() : null);
  }

  public List<Space> getSpacesWithLabel(final Label label)
  {
    final List<Space> spaces = new ArrayList<>();
    for (final Space space : spaceManager.getAllSpaces())
    {
      if (space.getDescription().getLabels().contains(label))
      {
        spaces.add(space);
      }
    }
    return spaces;
  }
}
