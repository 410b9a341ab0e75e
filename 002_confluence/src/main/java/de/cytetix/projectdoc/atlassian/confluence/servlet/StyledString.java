package de.cytetix.projectdoc.atlassian.confluence.servlet;

import java.awt.Color;

/**
 * A text to draw on a placeholder image with its colour and font size.
 */
public final class StyledString
{
  // ********************************* Fields *********************************

  private final String text;

  private final Color color;

  private final int size;

  // ****************************** Constructors ******************************

  public StyledString(final String text, final Color color, final int size)
  {
    // No argument is checked: text and colour may be null, and the size is taken as given, even
    // zero or negative.
    this.text = text;
    this.color = color;
    this.size = size;
  }

  // ********************************* Methods ********************************

  public String getText()
  {
    return text;
  }

  public Color getColor()
  {
    return color;
  }

  /**
   * The font size in points.
   */
  public int getSize()
  {
    return size;
  }
}
