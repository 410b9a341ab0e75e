/* Stand-in for Confluence's Version (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.model.content;

/**
 * The version of a model object.
 */
public class Version
{
  // ********************************* Fields *********************************

  private final int number;

  // ****************************** Initializers ******************************

  private Version(final int number)
  {
    this.number = number;
  }

  /**
   * Returns a builder of a version, number 1 unless set.
   */
  public static VersionBuilder builder()
  {
    return new VersionBuilder(1);
  }

  /**
   * Returns a builder of a version like the given one.
   */
  public static VersionBuilder builder(final Version version)
  {
    return new VersionBuilder(version.number);
  }

  // ********************************* Methods ********************************

  public int getNumber()
  {
    return number;
  }

  // ****************************** Inner Classes *****************************

  /**
   * Builds a version.
   */
  public static final class VersionBuilder
  {
    private int number;

    private VersionBuilder(final int number)
    {
      this.number = number;
    }

    public VersionBuilder number(final int number)
    {
      this.number = number;
      return this;
    }

    public Version build()
    {
      return new Version(number);
    }
  }
}
