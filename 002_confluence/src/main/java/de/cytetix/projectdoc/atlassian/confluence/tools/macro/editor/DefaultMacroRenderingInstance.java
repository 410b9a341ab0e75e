/*
 * Turns the parameter values of a request into lines of text and draws them onto a rounded,
 * bordered ARGB image. The static create collects the lines through the given ParameterDescriptor
 * objects, measures them with a temporary Graphics2D from the definition, and fixes the resulting
 * sizes in the instance. createImage then paints border, background and text with the definition's
 * colors and font. The image size follows the measured text, not the definition's own width and
 * height.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.macro.editor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/** Creates an image for an instance to be rendered. */
public class DefaultMacroRenderingInstance
    implements MacroRenderingInstance
{
  // ********************************* Fields *********************************

  private final MacroRenderingDefinition definition;

  /**
   * Decoded, non-empty values in descriptor order; the list may be empty, which yields an image
   * with no text.
   */
  private final List<String> linesOfText;

  private final int imageHeight;
  private final int imageWidth;

  /**
   * Height of one text row, which is the font height plus 3 pixels of spacing; it also serves as
   * the padding unit.
   */
  private final int textHeight;

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  private DefaultMacroRenderingInstance(
      final MacroRenderingDefinition definition, final List<String> linesOfText,
      final int imageHeight, final int imageWidth, final int textHeight)
  {
    this.definition = definition;
    this.linesOfText = linesOfText;
    this.imageHeight = imageHeight;
    this.imageWidth = imageWidth;
    this.textHeight = textHeight;
  }

  // ****************************** Inner Classes *****************************

  // ****************************** Inner Interfaces **************************

  // ****************************** Class Methods *****************************

  /** Creates an instance for the request. */
  public static DefaultMacroRenderingInstance create(
      final MacroRenderingDefinition definition,
      final HttpServletRequest request,
      final ParameterDescriptor... parameters)
  {
    final List<String> linesOfText = createText(request, parameters);

    final Graphics2D graphics = definition.createGraphics();
    try
    {
      // Example: a font height of 17 gives rows of 20. With three lines the image is 20 * 4 = 80
      // high, the extra row split into top and bottom padding, and the widest line plus 20 wide,
      // leaving 10 pixels on each side.
      final int txtHeight = graphics.getFontMetrics().getHeight() + 3;
      final int txtWidth = calcMaxTextWidth(graphics, linesOfText);
      return new DefaultMacroRenderingInstance(definition, linesOfText,
          txtHeight * (linesOfText.size() + 1), txtWidth + txtHeight, txtHeight);
    }
    finally
    {
      // The measuring graphics belong to a temporary image and are released even if measuring
      // throws.
      graphics.dispose();
    }
  }

  private static int calcMaxTextWidth(final Graphics2D graphics,
      final List<String> linesOfText)
  {
    int maxWidth = 0;
    for (final String text : linesOfText)
    {
      final int currentWidth = graphics.getFontMetrics().stringWidth(text);
      maxWidth = Math.max(maxWidth, currentWidth);
    }
    return maxWidth;
  }

  private static List<String> createText(final HttpServletRequest request,
      final ParameterDescriptor[] parameters)
  {
    final List<String> linesOfText = new ArrayList<String>();
    for (final ParameterDescriptor parameter : parameters)
    {
      parameter.add(request, linesOfText);
    }
    return linesOfText;
  }

  // ****************************** Instance Methods **************************

  @Override
  public BufferedImage createImage(final HttpServletRequest request)
  {
    final BufferedImage image = new BufferedImage(imageWidth, imageHeight,
        BufferedImage.TYPE_INT_ARGB);
    final Graphics2D graphics = image.createGraphics();

    graphics.setFont(definition.getFont());
    // Src replaces pixels, alpha included, so the corners outside the rounded shape stay
    // transparent.
    graphics.setComposite(AlphaComposite.Src);

    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);

    graphics.setColor(definition.getBorderColor());
    graphics.fill(new RoundRectangle2D.Float(0, 0, imageWidth, imageHeight, 4,
        4));

    // The fill inset by one pixel over the border-colored shape leaves a one-pixel border.
    graphics.setColor(definition.getBackgroundColor());
    graphics.fill(new RoundRectangle2D.Float(1, 1, imageWidth - 2,
        imageHeight - 2, 4, 4));

    // SrcAtop draws text only where the image already has pixels, which keeps it inside the
    // rounded shape.
    graphics.setComposite(AlphaComposite.SrcAtop);
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    graphics.setColor(definition.getFontColor());

    renderContent(graphics);

    graphics.dispose();

    return image;
  }

  /**
   * Expects font and color to be set already by createImage; an override changes only how the
   * lines are placed.
   */
  protected void renderContent(final Graphics2D graphics)
  {
    int i = 1;
    for (final String text : linesOfText)
    {
      // Baseline of row i, counted from 1: half a row of top padding plus i rows, lifted by the
      // descent. With rows of 20 and a descent of 4, the first line sits at y = 26.
      final int yPos =
          (textHeight / 2) + (textHeight * i) - graphics.getFontMetrics()
              .getDescent();
      final int xPos = textHeight / 2;
      graphics.drawString(text, xPos, yPos);
      i++;
    }
  }

  // ********************************* Methods ********************************
}
