/* Stand-in for Confluence's Expansion (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.model;

/**
 * Names a part of a model object to fetch with it; the in-memory services of
 * the host always return whole objects.
 */
public class Expansion
{
  // ********************************* Fields *********************************

  private final String propertyName;

  // ****************************** Initializers ******************************

  public Expansion(final String propertyName)
  {
    this.propertyName = propertyName;
  }

  // ********************************* Methods ********************************

  @Override
  public String toString()
  {
    return propertyName;
  }
}
