package de.cytetix.projectdoc.atlassian.confluence.tools.platform;

import javax.annotation.CheckForNull;

/**
 * Helper to access system properties to control display and performance.
 */
public class ProjectdocSystemProperties
{
  // ********************************* Constants ******************************

  /**
   * Key of the system property to prevent disblocking of property values.
   */
  public static final String PREVENT_DISBLOCKING_PROPERTY_VALUES =
      "de.cytetix.projectdoc.prevent-disblocking-property-values";

  // ******************************** Initialization **************************

  public ProjectdocSystemProperties()
  {
  }

  // ********************************* Methods ********************************

  @CheckForNull
  public String getValue(final String systemPropertyKey)
  {
    // Null when the property is not set.
    return System.getProperty(systemPropertyKey);
  }

  public boolean getValueAsBoolean(final String systemPropertyKey)
  {
    // True only if the property equals "true", ignoring case; an unset property or any other value
    // gives false.
    return Boolean.getBoolean(systemPropertyKey);
  }
}
