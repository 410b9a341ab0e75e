/* Stand-in for Confluence's LabelManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets labels and finds the spaces that carry a label (on their description).
 */
public class LabelManager
{
  // ********************************* Fields *********************************

  private final SpaceManager spaceManager;

  // ****************************** Initializers ******************************

  public LabelManager(final SpaceManager spaceManager)
  {
    this.spaceManager = spaceManager;
  }

  // ********************************* Methods ********************************

  /**
   * Sets the label, unless it is set already.
   */
  public void addLabel(final Labelable labelable, final Label label)
  {
    synchronized (labelable)
    {
      if (!labelable.getLabels().contains(label))
      {
        labelable.addLabelling(new Labelling(label));
      }
    }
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
