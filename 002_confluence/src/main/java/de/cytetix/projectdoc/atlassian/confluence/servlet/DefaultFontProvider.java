package de.cytetix.projectdoc.atlassian.confluence.servlet;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the fonts installed on the server. Fonts are returned in plain style at size 1, to be
 * derived to the needed style and size.
 */
public class DefaultFontProvider implements FontProvider
{
  // ********************************* Methods ********************************

  /**
   * Falls back to the logical sans serif font if none of the families is installed.
   */
  @Override
  public Font getFirstAvailableFont(final String... familyNames)
  {
    // Family names must match an installed name exactly, case included.
    final List<String> installed = Arrays.asList(GraphicsEnvironment
        .getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    for (final String familyName : familyNames)
    {
      if (installed.contains(familyName))
      {
        return new Font(familyName, Font.PLAIN, 1);
      }
    }
    return new Font(Font.SANS_SERIF, Font.PLAIN, 1);
  }

  /**
   * Reads the name as a CSS font family list, for example "Arial, 'Helvetica Neue', sans-serif";
   * the generic families serif, sans-serif and monospace stand for the logical Java fonts.
   */
  @Override
  public Font getConfluenceFont(final String confluenceFamilyName)
  {
    // StringUtils.split drops empty entries, so "Arial,,serif" gives two names.
    final String[] familyNames = StringUtils.split(confluenceFamilyName, ',');
    for (int i = 0; i < familyNames.length; i++)
    {
      // Strips spaces and both kinds of quotes from both ends, so "'Helvetica Neue'" becomes
      // Helvetica Neue.
      final String familyName = StringUtils.strip(familyNames[i], " \"'");
      if ("serif".equals(familyName))
      {
        familyNames[i] = Font.SERIF;
      }
      else if ("sans-serif".equals(familyName))
      {
        familyNames[i] = Font.SANS_SERIF;
      }
      else if ("monospace".equals(familyName))
      {
        familyNames[i] = Font.MONOSPACED;
      }
      else
      {
        // Written back stripped, since installed family names carry no quotes.
        familyNames[i] = familyName;
      }
    }
    return getFirstAvailableFont(familyNames);
  }
}
