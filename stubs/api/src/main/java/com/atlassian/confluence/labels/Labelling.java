/* Stand-in for Confluence's Labelling (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.labels;

/**
 * A label set on something labelable.
 */
public class Labelling
{
  // ********************************* Fields *********************************

  private final Label label;

  // ****************************** Initializers ******************************

  public Labelling(final Label label)
  {
    this.label = label;
  }

  // ********************************* Methods ********************************

  public Label getLabel()
  {
    return label;
  }
}
