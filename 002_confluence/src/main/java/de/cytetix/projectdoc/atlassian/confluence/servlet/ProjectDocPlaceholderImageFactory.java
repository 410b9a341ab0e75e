/*
 * Renders macro placeholder images in memory. The convenience overloads all funnel into the
 * list-based method, defaulting to no border and a plain font, or a bold font for headings. That
 * method reads the icon and measures every text line on a scratch graphics context to size the
 * image. It then fills the background, framed when a border colour is given, and draws the
 * vertically centred icon followed by the stacked lines, each in its own size and colour. A
 * separate overload only scales the icon into a square.
 */
package de.cytetix.projectdoc.atlassian.confluence.servlet;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Draws placeholder images: the icon on the left, the lines of text to its right, on the
 * background colour, framed by the border colour if one is given. Headings are drawn in bold.
 */
public class ProjectDocPlaceholderImageFactory implements PlaceholderImageFactory
{
  // ********************************* Fields *********************************

  /**
   * The font families, named as Confluence's style sheets name them.
   */
  private static final String FONT_FAMILIES = "Arial, sans-serif";

  /**
   * Serves both as the outer margin on every side and as the gap between icon and text.
   */
  private static final int PADDING = 4;

  private final FontProvider fontProvider;

  // ****************************** Constructors ******************************

  public ProjectDocPlaceholderImageFactory(final FontProvider fontProvider)
  {
    this.fontProvider = fontProvider;
  }

  // ********************************* Methods ********************************

  @Override
  public BufferedImage getPlaceholderImage(final StyledString title,
      final InputStream icon, final Color backgroundColor)
  {
    // Delegates with no border and no heading.
    return getPlaceholderImage(title, icon, backgroundColor, null, false);
  }

  @Override
  public BufferedImage getPlaceholderImage(final StyledString title,
      final InputStream icon, final Color backgroundColor,
      final Color borderColor, final boolean hasHeading)
  {
    // A single title becomes a one-line list so that all drawing happens in one method.
    return getPlaceholderImage(Collections.singletonList(title), icon,
        backgroundColor, borderColor, hasHeading);
  }

  @Override
  public BufferedImage getPlaceholderImage(final List<StyledString> title,
      final InputStream icon, final Color backgroundColor)
  {
    return getPlaceholderImage(title, icon, backgroundColor, null, false);
  }

  @Override
  public BufferedImage getPlaceholderHeading(final StyledString title,
      final InputStream icon, final Color backgroundColor)
  {
    // A heading is the same image drawn with a bold font.
    return getPlaceholderImage(title, icon, backgroundColor, null, true);
  }

  /**
   * Scales the icon to a square of the given size.
   */
  @Override
  public BufferedImage getPlaceholderImage(final InputStream icon,
      final int size)
  {
    // Starts fully transparent and stays so if there is no readable icon.
    final BufferedImage image =
        new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    final BufferedImage iconImage = readIcon(icon);
    if (iconImage != null)
    {
      final Graphics2D graphics = image.createGraphics();
      // getScaledInstance stretches to size by size without keeping the aspect ratio.
      graphics.drawImage(
          iconImage.getScaledInstance(size, size, Image.SCALE_SMOOTH), 0, 0,
          null);
      graphics.dispose();
    }
    return image;
  }

  /**
   * A null border colour draws no frame.
   */
  @Override
  public BufferedImage getPlaceholderImage(final List<StyledString> title,
      final InputStream icon, final Color backgroundColor,
      @Nullable final Color borderColor, final boolean hasHeading)
  {
    final BufferedImage iconImage = readIcon(icon);
    // The icon's width includes the gap to the text; without an icon it is 0, so the text starts
    // right at PADDING.
    final int iconWidth = iconImage != null ? iconImage.getWidth() + PADDING : 0;
    final int iconHeight = iconImage != null ? iconImage.getHeight() : 0;

    // Only the style is set here; each line derives its own point size below.
    final Font baseFont = fontProvider.getConfluenceFont(FONT_FAMILIES)
        .deriveFont(hasHeading ? Font.BOLD : Font.PLAIN);

    // Measured on a scratch image, so the image can be sized to the text.
    final Graphics2D scratch =
        new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    int textWidth = 0;
    int textHeight = 0;
    for (final StyledString line : title)
    {
      final FontMetrics metrics = scratch.getFontMetrics(
          baseFont.deriveFont((float) line.getSize()));
      textWidth = Math.max(textWidth, metrics.stringWidth(line.getText()));
      // Width is the widest line, height is the sum of the line heights.
      textHeight += metrics.getHeight();
    }
    scratch.dispose();

    final int width = PADDING + iconWidth + textWidth + PADDING;
    final int height = PADDING + Math.max(iconHeight, textHeight) + PADDING;
    final BufferedImage image =
        new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D graphics = image.createGraphics();
    // Src writes the background colour with its own alpha instead of blending it into the
    // transparent image.
    graphics.setComposite(AlphaComposite.Src);
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    if (borderColor != null)
    {
      graphics.setColor(borderColor);
      // Drawing the background inset by one pixel over the border fill leaves a one-pixel rounded
      // frame.
      graphics.fill(new RoundRectangle2D.Float(0, 0, width, height, 4, 4));
      graphics.setColor(backgroundColor);
      graphics.fill(
          new RoundRectangle2D.Float(1, 1, width - 2, height - 2, 4, 4));
    }
    else
    {
      graphics.setColor(backgroundColor);
      graphics.fillRect(0, 0, width, height);
    }

    // Switched to SrcOver so the icon's and text's transparent pixels blend over the background.
    graphics.setComposite(AlphaComposite.SrcOver);
    if (iconImage != null)
    {
      // Centred vertically; in the example above (35-16)/2 puts the icon at y=9.
      graphics.drawImage(iconImage, PADDING, (height - iconHeight) / 2, null);
    }

    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // Centres the whole text block; in the example (35-27)/2 starts it at y=4.
    int y = (height - textHeight) / 2;
    for (final StyledString line : title)
    {
      graphics.setFont(baseFont.deriveFont((float) line.getSize()));
      graphics.setColor(line.getColor());
      final FontMetrics metrics = graphics.getFontMetrics();
      // drawString takes the baseline, hence the ascent is added to the line's top.
      graphics.drawString(line.getText(), PADDING + iconWidth,
          y + metrics.getAscent());
      y += metrics.getHeight();
    }
    graphics.dispose();
    return image;
  }

  /**
   * Returns null if there is no icon or its image format is unknown.
   */
  @Nullable
  private static BufferedImage readIcon(@Nullable final InputStream icon)
  {
    if (icon == null)
    {
      return null;
    }
    try
    {
      // ImageIO.read returns null when no installed reader recognises the format.
      return ImageIO.read(icon);
    }
    catch (final IOException e)
    {
      // Wrapped as unchecked because these methods declare no checked exceptions.
      throw new UncheckedIOException("Cannot read the macro icon.", e);
    }
  }
}
