/* Stand-in for Confluence's SpaceLabelManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.spaces.Space;

import java.util.List;

/**
 * Sets the labels of spaces, on their description.
 */
public class SpaceLabelManager
{
  // ********************************* Fields *********************************

  private final LabelManager labelManager;

  // ****************************** Initializers ******************************

  public SpaceLabelManager(final LabelManager labelManager)
  {
    this.labelManager = labelManager;
  }

  // ********************************* Methods ********************************

  /**
   * Sets the team label (space category) of the name on the space.
   */
  public void addLabel(final Space space, final String labelName)
  {
    labelManager.addLabel(space.getDescription(), new Label(labelName, Namespace.TEAM));
  }

  public List<Label> getLabelsOnSpace(final Space space)
  {
    return space.getDescription().getLabels();
  }
}
