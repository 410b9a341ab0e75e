package de.cytetix.projectdoc.atlassian.confluence.tools.service.project;

/**
 * Information about a choice for a service.
 */
public abstract class ServiceDescriptor
{
  // ********************************* Fields *********************************

  /**
   * The module to use.
   */
  private final String moduleKey;

  /**
   * The name of the implementing class.
   */
  private final String serviceClassName;

  // ***************************** Initialization *****************************

  protected ServiceDescriptor(final String moduleKey,
      final String serviceClassName)
  {
    // Neither value is checked; a null module key makes matching throw.
    this.moduleKey = moduleKey;
    this.serviceClassName = serviceClassName;
  }

  // ********************************* Methods ********************************

  public String getModuleKey()
  {
    return moduleKey;
  }

  public String getServiceClassName()
  {
    return serviceClassName;
  }

  /**
   * The stored key is the receiver, so a null key simply does not match, while a null stored key
   * throws.
   */
  public boolean matchesModuleKey(final String key)
  {
    return moduleKey.equals(key);
  }
}
