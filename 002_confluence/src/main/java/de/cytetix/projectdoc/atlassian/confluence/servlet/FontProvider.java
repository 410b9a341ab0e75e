package de.cytetix.projectdoc.atlassian.confluence.servlet;

import java.awt.Font;

/**
 * To use fonts installed in the Confluence installation.
 */
public interface FontProvider
{
  /**
   * Returns a font for the first of the given family names that is available.
   */
  Font getFirstAvailableFont(String... familyNames);

  /**
   * Returns the font for a family name as Confluence names it.
   */
  Font getConfluenceFont(String confluenceFamilyName);
}
