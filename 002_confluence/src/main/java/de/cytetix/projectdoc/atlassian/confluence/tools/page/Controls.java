package de.cytetix.projectdoc.atlassian.confluence.tools.page;

/**
 * Collection of control flags.
 */
public class Controls
{
  /**
   * The control flag to identify the property value as managed by
   * automation.
   */
  public static final String AUTOMATION_VALUE = "automation-value";
}
