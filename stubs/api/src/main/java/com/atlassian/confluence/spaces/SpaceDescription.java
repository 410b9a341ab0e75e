/* Stand-in for Confluence's SpaceDescription (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.user.User;

import java.util.List;

/**
 * The description of a space; it carries the labels of the space and its
 * attachments, such as the logo.
 */
public class SpaceDescription extends ContentEntityObject
{
  // ********************************* Fields *********************************

  private final Space space;

  // ****************************** Initializers ******************************

  SpaceDescription(final Space space)
  {
    this.space = space;
  }

  // ********************************* Methods ********************************

  @Override
  public String getType()
  {
    return "spacedesc";
  }

  @Override
  public String getUrlPath()
  {
    return space.getUrlPath();
  }

  /**
   * Returns the labels the user may see: all of them.
   */
  public List<Label> getLabelsForDisplay(final User user)
  {
    return getLabels();
  }
}
