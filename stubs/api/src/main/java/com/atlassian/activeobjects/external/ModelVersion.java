/* Stand-in for ActiveObjects's ModelVersion (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.activeobjects.external;

/**
 * The version of the data model of a plugin's entities.
 */
public final class ModelVersion
{
  private final String version;

  private ModelVersion(final String version)
  {
    this.version = version;
  }

  public static ModelVersion valueOf(final String version)
  {
    return new ModelVersion(version);
  }

  @Override
  public String toString()
  {
    return version;
  }
}
