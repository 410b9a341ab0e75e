/*
 * Renders a fixed 88 x 18 PNG badge whose text and three colors come from the request. For the
 * iteration macro with a name, the label comes from the user's i18n bundle and the colors from the
 * matching SelectionMacroIteration entry; an unknown name yields an upper-cased "not found" label
 * in fixed colors. Any other request uses the text and color parameters, with defaults where
 * missing. doGet resolves these values, drawImage paints border, background and shortened,
 * centered text, and the PNG is written to the response.
 */
package de.cytetix.projectdoc.atlassian.confluence.servlet;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.macros.properties.SelectionMacroIteration;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides method to provide images with information depending on input
 * parameters
 */
public class ImageServlet extends HttpServlet
{
  // ******************************** Constants *********************************

  private static final long serialVersionUID = 1L;

  /** The logger. */
  private static final Logger LOG =
      LoggerFactory.getLogger(ImageServlet.class);

  // ***************************** Initialization *******************************

  private final ProjectdocUser user;

  /**
   * The injected user supplies the I18NBean used to localize iteration labels.
   */
  public ImageServlet(final ProjectdocUser user)
  {
    this.user = user;
  }

  // ********************************* Methods **********************************

  @Override
  public void doGet(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException, ServletException
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Image requested." + LoggingUtils.getCytetixStackTrace());
    }

    String fontColorString = request.getParameter("fontColor");
    String backgroundColorString = request.getParameter("backgroundColor");
    String borderColorString = request.getParameter("borderColor");

    final String macro = request.getParameter("macro");
    final String nameString = request.getParameter("name");

    String text;
    // Both "projectdoc-iteration" and "iteration" select the iteration path; without a name
    // parameter these macros take the generic path.
    if (("projectdoc-iteration".equals(macro) || "iteration".equals(macro))
        && nameString != null)
    {
      final SelectionMacroIteration.Iteration iteration =
          SelectionMacroIteration.ITERATION_MAP.get(nameString);
      if (iteration != null)
      {
        final I18NBean i18n = user.createI18n();
        // The key is built from the iteration name, e.g. name "x" looks up the key ending in
        // ".value.x.label".
        text = i18n.getText(
            "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-iteration.param.value.value."
                + nameString + ".label");
        // Iteration colors override any color parameters sent with the request.
        fontColorString = iteration.getFontColorAsHex();
        backgroundColorString = iteration.getBackgroundColorAsHex();
        borderColorString = iteration.getBorderColorAsHex();
      }
      else
      {
        // e.g. name "sprint" gives the label "SPRINT NOT FOUND".
        text = (nameString + " not Found").toUpperCase();
        fontColorString = "0x000000";
        backgroundColorString = "0xAA0000";
        borderColorString = "0xFFFFFF";
      }
    }
    else
    {
      final String textParam = request.getParameter("text");
      text = StringUtils.isNotBlank(textParam) ? textParam : "default";

      // Only a missing (null) color parameter gets a default here.
      if (fontColorString == null)
      {
        fontColorString = "0x000000";
      }

      if (backgroundColorString == null)
      {
        backgroundColorString = "0xAAAAAA";
      }

      if (borderColorString == null)
      {
        borderColorString = "0xFFFFFF";
      }
    }

    // "0x" is prepended when absent, so "FF0000" and "0xFF0000" decode alike.
    final Color fontColor = Color.decode(fontColorString.startsWith("0x")
        ? fontColorString : "0x" + fontColorString);
    final Color backgroundColor = Color.decode(backgroundColorString.startsWith("0x")
        ? backgroundColorString : "0x" + backgroundColorString);
    final Color borderColor = Color.decode(borderColorString.startsWith("0x")
        ? borderColorString : "0x" + borderColorString);
    // Decoding runs after the text is chosen, so the i18n label and the "not found" label pass
    // through it too.
    final String decodedText = EncodingUtils.htmlDecode(text);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Drawing image with parameter text '{}' and decoded text '{}'",
          text, decodedText);
    }

    final BufferedImage image = drawImage(decodedText, fontColor,
        backgroundColor, borderColor);

    response.setContentType("image/png");
    if (LOG.isDebugEnabled()) {
      LOG.debug("Writing image with parameter text '{}' and decoded text '{}'",
          text, decodedText);
    }
    ImageIO.write(image, "png", response.getOutputStream());
    if (LOG.isDebugEnabled()) {
      LOG.debug("Image ({}x{}) successfully created.", image.getHeight(),
          image.getWidth());
    }
  }

  private BufferedImage drawImage(final String textString, final Color fontColor,
      final Color backgroundColor, final Color borderColor)
  {
    String text = textString;

    // The size is fixed whatever the text length; long text is cut by shortenText instead.
    final int width = 88;
    final int height = 18;
    final BufferedImage image = new BufferedImage(width, height,
        BufferedImage.TYPE_INT_ARGB);

    final Graphics2D g = image.createGraphics();
    g.setComposite(AlphaComposite.Src);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(borderColor);
    // The border color fills the whole shape; the background fill inset by 1 pixel leaves a
    // 1-pixel border ring.
    g.fill(new RoundRectangle2D.Float(0, 0, width, height, 4, 4));
    g.setColor(backgroundColor);
    g.fill(new RoundRectangle2D.Float(1, 1, width - 2, height - 2, 4, 4));
    // SrcAtop lets the text paint only over pixels already covered by the filled shape.
    g.setComposite(AlphaComposite.SrcAtop);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    final Font font = new Font("Arial", Font.BOLD, 11);
    g.setFont(font);
    g.setColor(fontColor);

    final int txtWidth = g.getFontMetrics().stringWidth(text);
    final int txtHeight = g.getFontMetrics().getHeight();
    int xBuffer = 20;
    // The ellipsis width is reserved while shortening so the appended "..." still fits.
    int eWidth = g.getFontMetrics().stringWidth("...");

    text = shortenText(text, width, g, txtWidth, xBuffer, eWidth);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Shortened text '{}'", text);
    }

    // e.g. font height 13 and descent 3 give y = 9 + 6 - 3 = 12.
    int yPos = height / 2 + txtHeight / 2 - g.getFontMetrics().getDescent();
    // Centers horizontally on 44, the middle of the 88-pixel image.
    int xPos = width / 2 - g.getFontMetrics().stringWidth(text) / 2;

    g.drawString(text, xPos, yPos);
    g.dispose();
    return image;
  }

  /**
   * Leaves the text unchanged when its width plus the 20-pixel padding fits in 88 pixels;
   * otherwise it grows a prefix one character at a time while prefix, ellipsis and padding fit,
   * then appends "...". The check runs before each append, so the kept prefix is the first one
   * that no longer fits, and the loop cannot pass the end because the full text already fails the
   * check.
   */
  @SuppressWarnings("squid:S2251")
  @SuppressFBWarnings("SBSC_USE_STRINGBUFFER_CONCATENATION")
  private String shortenText(String text, final int width, final Graphics2D g,
      final int txtWidth, int xBuffer, final int eWidth)
  {
    if (txtWidth + xBuffer > width)
    {
      String newText = "";
      int pos = 0;
      while (g.getFontMetrics().stringWidth(newText) + eWidth + xBuffer <= width)
      {
        newText = newText + text.charAt(pos);
        pos++;
      }
      text = newText + "...";
    }
    return text;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy()
  {
    super.destroy();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init() throws ServletException
  {
    // No existing field is initialized...yet!
  }
}
