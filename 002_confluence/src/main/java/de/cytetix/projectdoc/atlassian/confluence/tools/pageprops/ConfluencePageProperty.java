package de.cytetix.projectdoc.atlassian.confluence.tools.pageprops;

/**
 * Provides information about the current page property to be stored to Confluence.
 * 
 *
 */
public class ConfluencePageProperty
{
  // --- constants ------------------------------------------------------------

  /**
   * The prefix to indicate that a property is a projectdoc specific one.
   */
  private static final String PROJECTDOC_PREFIX = "de.cytetix.projectdoc";

  /**
   * The prefix to indicate that a property is managed by the extension to ensure unique constraints.
   */
  private static final String CONTROL_PREFIX = PROJECTDOC_PREFIX + ".control";

  // --- members --------------------------------------------------------------

  /**
   * The name of the property.
   */
  private final String name;

  /**
   * The value of the property.
   */
  private final String value;

  /**
   * Flag that indicates if the current property is a projectdoc one.
   */
  private final boolean isProjectdocProperty;

  /**
   * The flag that states that the property is controlled by the projectdoc extension to avoid
   * duplicates (is a special control property).
   */
  private final boolean isControlProperty;

  /**
   * The name of the property to be controlled.
   */
  private final String controlledPropertyName;

  public ConfluencePageProperty(final String name, final String value)
  {
    this.name = name;
    this.value = value;
    this.isProjectdocProperty = name.startsWith(PROJECTDOC_PREFIX);
    // Every control name also starts with the projectdoc prefix, so it is only checked for
    // projectdoc properties.
    this.isControlProperty = isProjectdocProperty && name.startsWith(CONTROL_PREFIX);

    final int length = CONTROL_PREFIX.length();
    // Skips the prefix and the following dot, e.g. "de.cytetix.projectdoc.control.a.b" gives
    // "a.b"; a name with nothing after the dot gives null.
    this.controlledPropertyName = isControlProperty && length + 1 < name.length() ? name.substring(length + 1) : null;
  }

  public boolean isControlProperty()
  {
    return isControlProperty;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  /**
   * Returns the property name to be controlled if this is a control property or {@code null} if it is not.
   * 
   * @return the property name to be controlled if this is a control property or {@code null} if it is not.
   */
  public String getControlledPropertyName()
  {
    return controlledPropertyName;
  }

  /**
   * Returns {@code true} if the current property is a projectdoc property.
   * 
   * @return {@code true} if the current property is a projectdoc property.
   */
  public boolean isProjectdocProperty()
  {
    return isProjectdocProperty;
  }

  // --- business -------------------------------------------------------------

  public static boolean requiresControl(final String propertyName)
  {
    // qualified property names (containing a dot) require to be controlled
    return propertyName != null && propertyName.indexOf('.') != -1;
  }

  public static String createControlPropertyName(final String propertyName)
  {
    return CONTROL_PREFIX + "." + propertyName;
  }

  public static String createProjectdocPropertyName(final String propertyName)
  {
    return PROJECTDOC_PREFIX + "." + propertyName;
  }
}
