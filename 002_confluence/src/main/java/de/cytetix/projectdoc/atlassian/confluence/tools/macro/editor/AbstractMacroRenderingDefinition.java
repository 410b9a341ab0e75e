package de.cytetix.projectdoc.atlassian.confluence.tools.macro.editor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Defines the basics for rendering a proxy image for a macro. */
public abstract class AbstractMacroRenderingDefinition
    implements MacroRenderingDefinition
{
  // ********************************* Fields *********************************

  private final int width;

  private final int height;

  private final Color borderColor;

  private final Color backgroundColor;

  private final Color fontColor;

  private final Font font;

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  /**
   * Creates a new definition.
   *
   * @param width the width of the image.
   * @param height the height of the image.
   * @param borderColor the outer color of the image.
   * @param backgroundColor the background color of the image.
   * @param fontColor the color for the text.
   * @param font the font for the text.
   */
  protected AbstractMacroRenderingDefinition(final int width, final int height,
      final Color borderColor, final Color backgroundColor,
      final Color fontColor, final Font font)
  {
    // Width and height are kept as given. In this package they size only the measuring image from
    // createGraphics.
    this.width = width;
    this.height = height;

    this.borderColor = borderColor;
    this.backgroundColor = backgroundColor;
    this.fontColor = fontColor;
    this.font = font;
  }

  // ****************************** Inner Classes *****************************

  // ****************************** Inner Interfaces **************************

  // ****************************** Class Methods *****************************

  // ****************************** Instance Methods **************************

  @Override
  public int getWidth()
  {
    return width;
  }

  @Override
  public int getHeight()
  {
    return height;
  }

  @Override
  public Color getBorderColor()
  {
    return borderColor;
  }

  @Override
  public Color getBackgroundColor()
  {
    return backgroundColor;
  }

  @Override
  public Color getFontColor()
  {
    return fontColor;
  }

  @Override
  public Font getFont()
  {
    return font;
  }

  @Override
  public Graphics2D createGraphics()
  {
    // The image exists only to supply a Graphics2D for measuring text. It is discarded, so its
    // size does not limit the rendered placeholder, which sizes itself from the measured text. The
    // caller must dispose the returned graphics.
    final BufferedImage tmpImage =
        new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
    final Graphics2D graphics = tmpImage.createGraphics();
    // The font is set here so that font metrics taken from this graphics match the font used later
    // to draw the text.
    graphics.setFont(font);
    return graphics;
  }

  // ********************************* Methods ********************************
}
