/*
 * Holds a major and minor API version parsed from text, compares it against a requested minimum
 * and reads it from a rendering conversion context. Text that cannot be parsed, and a context
 * without a stored version, both yield one shared invalid instance with both parts -1.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.platform;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper to keep an API version.
 * <p>
 * The version is parsed as major and minor version separated by a dot.
 * </p>
 */
public class Version
{
  // ********************************* Constants ******************************

  private static final Version INVALID_VERSION = new Version(-1, -1);

  /**
   * The key to store version information in the conversion context
   */
  public static final String KEY = Version.class.getName();

  // ********************************* Fields *********************************

  /**
   * The major version of the API.
   */
  private final int actualMajorVersion;

  /**
   * The minor version of the API.
   */
  private final int actualMinorVersion;

  // ****************************** Initializer ******************************

  private Version(final int majorVersion, final int minorVersion)
  {
    this.actualMajorVersion = majorVersion;
    this.actualMinorVersion = minorVersion;
  }

  // ********************************* Methods ********************************

  public static Version invalidVersion()
  {
    return INVALID_VERSION;
  }

  public static Version fromString(final String versionString)
  {
    if (StringUtils.isBlank(versionString))
    {
      return INVALID_VERSION;
    }

    // A string without a dot, such as "7", is rejected rather than read as 7.0.
    final int majorSeparatorIndex = versionString.indexOf('.');
    if (majorSeparatorIndex == -1)
    {
      return INVALID_VERSION;
    }

    try
    {
      final String majorVersionString =
          versionString.substring(0, majorSeparatorIndex);
      final int majorVersion = Integer.parseInt(majorVersionString);

      // A trailing dot, as in "7.", gives 7.0.
      if (majorSeparatorIndex == versionString.length() - 1)
      {
        return new Version(majorVersion, 0);
      }

      final int minorSeparatorIndex =
          versionString.indexOf('.', majorSeparatorIndex + 1);
      // Only the text between the first and second dot is read, so "7.2.1" gives 7.2; an empty
      // part, as in "7..1", makes parseInt throw and the result invalid.
      final String minorVersionString = minorSeparatorIndex > -1
          ? versionString.substring(majorSeparatorIndex + 1, minorSeparatorIndex)
          : versionString.substring(majorSeparatorIndex + 1);
      final int minorVersion = Integer.parseInt(minorVersionString);
      return new Version(majorVersion, minorVersion);
    }
    catch (final NumberFormatException e)
    {
      // cannot parse the version string.
      return INVALID_VERSION;
    }
  }

  public boolean isInvalid()
  {
    // Compares by identity, so only the shared instance counts as invalid, although a Version
    // parsed from "-1.-1" is equal to it.
    return this == INVALID_VERSION;
  }

  public boolean isAtLeastMatching(final int requestedMajorVersion,
      final int requestedMinorVersion)
  {
    // Compares the major part first and the minor part only on a tie: 7.2 meets 7.1, and 6.9 does
    // not meet 7.0; the invalid -1.-1 meets no request with non-negative parts.
    return (actualMajorVersion > requestedMajorVersion)
        || (actualMajorVersion == requestedMajorVersion
            && actualMinorVersion >= requestedMinorVersion);
  }

  public boolean isAtLeastMatching(final Version version)
  {
    final int requestedMajorVersion = version.actualMajorVersion;
    return (actualMajorVersion > requestedMajorVersion)
        || (actualMajorVersion == requestedMajorVersion
            && actualMinorVersion >= version.actualMinorVersion);
  }

  public static Version fetchVersion(final ConversionContext context)
  {
    // Throws ClassCastException if something other than a Version is stored under KEY.
    Version version = (Version) context.getProperty(KEY);
    if (version == null)
    {
      version = Version.invalidVersion();
    }
    return version;
  }

  @Override
  public int hashCode()
  {
    int result = 17;
    // Combines both parts so that, for example, 7.2 hashes to 37 * (37 * 17 + 7) + 2 = 23534,
    // consistent with equals.
    result = 37 * result + actualMajorVersion;
    result = 37 * result + actualMinorVersion;
    return result;
  }

  @Override
  public boolean equals(final Object object)
  {
    if (this == object)
    {
      return true;
    }
    if ((object == null) || (getClass() != object.getClass()))
    {
      return false;
    }

    final Version other = (Version) object;
    return (actualMajorVersion == other.actualMajorVersion)
        && (actualMinorVersion == other.actualMinorVersion);
  }

  @Override
  public String toString()
  {
    return actualMajorVersion + "." + actualMinorVersion;
  }
}
