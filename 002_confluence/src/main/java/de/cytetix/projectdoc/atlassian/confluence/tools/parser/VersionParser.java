package de.cytetix.projectdoc.atlassian.confluence.tools.parser;

import org.apache.commons.lang3.StringUtils;

/**
 * A helper that conveniently parses versions.
 */
public class VersionParser
{
  // ********************************* Methods ********************************

  /**
   * Expands a version string, so that the numeric version parts are left-padded
   * with zeros to five digits.
   * 
   * @param version the version to parse.
   * @return the expanded version.
   */
  public String expandVersion(final String version)
  {
    if (StringUtils.isBlank(version))
    {
      return "";
    }

    // Capacity estimate only; the result can grow longer, for example "1.2.3" expands to
    // "00001.00002.00003".
    final StringBuilder buffer = new StringBuilder(version.length() + 9);
    boolean firstPart = true;
    // StringUtils.split drops empty parts, so "1..2" becomes "00001.00002" and a leading or
    // trailing dot disappears.
    for (final String part : StringUtils.split(version, '.'))
    {
      if (!firstPart)
      {
        buffer.append('.');
      }
      else
      {
        firstPart = false;
      }
      try
      {
        // Only parts that parse as int are padded; "3-SNAPSHOT" is kept unchanged, and parts
        // longer than five digits are not shortened.
        Integer.parseInt(part);
        String paddedValue = StringUtils.leftPad(part, 5, '0');
        buffer.append(paddedValue);
      }
      catch (NumberFormatException e)
      {
        buffer.append(part);
      }
    }
    final String expandedVersion = buffer.toString();
    return expandedVersion;
  }

}
