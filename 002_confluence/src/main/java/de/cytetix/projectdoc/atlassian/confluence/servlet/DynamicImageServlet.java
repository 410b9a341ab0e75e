/*
 * Renders a rounded-rectangle PNG label whose text, colors and font depend on the request's macro,
 * text, doctype and isDefault parameters. doGet builds a fresh Settings per request, and its
 * setValues reads and decodes the parameters and picks colors by macro type. It then measures and
 * shortens the text on a scratch image to fix the final width, height and string. drawImage paints
 * border, background and centered text from those Settings values, and doGet streams the result as
 * image/png, keeping no drawing state between requests.
 */
package de.cytetix.projectdoc.atlassian.confluence.servlet;

import de.cytetix.projectdoc.atlassian.confluence.MacroWithEditorImage;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.HttpUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;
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
public class DynamicImageServlet extends HttpServlet
{
  // ******************************** Constants *********************************

  private static final long serialVersionUID = 1L;

  /** The logger. */
  private static final Logger LOG =
      LoggerFactory.getLogger(DynamicImageServlet.class);

  /**
   * Per-request holder for parsed parameters and derived drawing values; textToDraw, imageWidth,
   * imageHeight and textHeight are only set by calculateDrawingParameter, so setValues must run
   * before drawImage reads them.
   */
  private static class Settings
  {
    /**
     * Upper bound in pixels for the target width that shortenText fits text into; the scratch
     * image in calculateDrawingParameter is 5 pixels wider than this.
     */
    private static final int MAX_IMAGE_WITH = 250;

    MacroWithEditorImage macroType;

    String fontColor;

    String backgroundColor;

    String borderColor;

    String text;

    /**
     * When true, text and doctype are shown together as "text | doctype", and the list-style
     * macros switch to a grey font and an italic face.
     */
    boolean isDefault;

    String doctype;

    int imageHeight;

    int imageWidth;

    String textToDraw;

    int textHeight;

    // *********************************** Methods *******************************

    Color getFontColorAsColor() {
      // Accepts colors with or without the "0x" prefix, so "FF0000" and "0xFF0000" decode to the
      // same Color; Color.decode throws NumberFormatException on text that is not a number.
      return Color.decode(fontColor.startsWith("0x") ? fontColor
          : ("0x" + fontColor));
    }

    Color getBackgroundColorAsColor() {
      return Color.decode(backgroundColor.startsWith("0x") ? backgroundColor
          : ("0x" + backgroundColor));
    }

    Color getBorderColorAsColor() {
      return Color.decode(borderColor.startsWith("0x") ? borderColor
          : ("0x" + borderColor));
    }

    /**
     * e.g. text "Alpha", doctype "Doc" and isDefault true give "Alpha | Doc"; with an empty
     * doctype or isDefault false only the text is returned.
     */
    String getFullTextRepresentation() {
      final String compoundString;
      if (isDefault) {
        compoundString =
            StringUtils.isEmpty(doctype) ? text : text + " | " + doctype;
      } else {
        compoundString = text;
      }
      return compoundString;
    }

    /**
     * Fits the label text into at most MAX_IMAGE_WITH pixels using the font already set on g,
     * adding "..." to each part that was cut. With a doctype shown, characters are taken
     * alternately from text and doctype so both parts shrink evenly; otherwise a single prefix is
     * grown one character at a time.
     */
    @SuppressFBWarnings("SBSC_USE_STRINGBUFFER_CONCATENATION")
    String shortenText(final Graphics2D g, int xBuffer, final int eWidth) {
      String textToShorten = getFullTextRepresentation();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Text to shorten: {}", textToShorten);
      }

      if (!StringUtils.isEmpty(doctype) && isDefault) {
        // The target is the full string plus padding on both sides, capped at 250, so a string
        // that already fits can be copied without cutting.
        int width = g.getFontMetrics().stringWidth(textToShorten) + 2 * xBuffer;
        if (width > MAX_IMAGE_WITH) {
          width = MAX_IMAGE_WITH;
        }
        // true means the next character comes from text, false from doctype; the toggle flips even
        // after one side is used up, so that side's turn only sets its exhausted flag.
        boolean toggle = true;

        boolean exitDueToEndOfTextReached = false;
        boolean exitDueToEndOfDOctypeReached = false;

        String newText = "";
        String newDoctype = "";
        int textPos = 0;
        int doctypePos = 0;

        // Continues while both prefixes plus room for two ellipses and the padding still fit and
        // at least one part still has characters left.
        while (checkShortenTextNotFinished(g, xBuffer, eWidth, width,
            exitDueToEndOfTextReached, exitDueToEndOfDOctypeReached, newText,
            newDoctype)) {
          if (toggle) {
            if (textPos <= text.length() - 1) {
              newText += text.charAt(textPos);
              textPos++;
            } else {
              exitDueToEndOfTextReached = true;
            }
          } else {
            if (doctypePos <= doctype.length() - 1) {
              newDoctype += doctype.charAt(doctypePos);
              doctypePos++;
            } else {
              exitDueToEndOfDOctypeReached = true;
            }
          }
          toggle = !toggle;
        }
        // A part gets "..." only if fewer characters than its full length were taken; e.g. text
        // "Requirements" cut to "Requi" becomes "Requi...", while a fully copied doctype stays as
        // it is.
        newText = (newText.length() < text.length()) ? newText + "..." : text;
        newDoctype =
            (newDoctype.length() < doctype.length()) ? newDoctype + "..."
                : doctype;
        textToShorten = newText + " | " + newDoctype;
      } else {
        // In this branch the padding is counted once; e.g. a 300-pixel string plus 20 is capped at
        // 250.
        int calculatedImageWidth =
            g.getFontMetrics().stringWidth(textToShorten) + xBuffer;
        if (calculatedImageWidth > MAX_IMAGE_WITH) {
          calculatedImageWidth = MAX_IMAGE_WITH;
        }
        String newText = "";
        int pos = 0;
        boolean exitDueToEndOfTextReached = false;
        // The width is checked before appending, so the loop ends on the first prefix whose width
        // plus padding exceeds the target, or once every character has been read.
        while ((g.getFontMetrics().stringWidth(newText) + xBuffer) <= calculatedImageWidth
            && !exitDueToEndOfTextReached) {
          if (pos <= textToShorten.length() - 1) {
            newText += text.charAt(pos);
          } else {
            exitDueToEndOfTextReached = true;
          }
          pos++;
        }
        newText =
            (newText.length() < textToShorten.length()) ? newText + "..."
                : textToShorten;
        textToShorten = newText;
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Shortened text: {}", textToShorten);
      }
      return textToShorten;
    }

    private boolean checkShortenTextNotFinished(final Graphics2D g, int xBuffer,
        final int eWidth, int width, boolean exitDueToEndOfTextReached,
        boolean exitDueToEndOfDOctypeReached, String newText, String newDoctype)
    {
      return ((g.getFontMetrics().stringWidth(newText)
          + g.getFontMetrics().stringWidth(newDoctype) + 2 * eWidth + xBuffer) <= width)
          && (!exitDueToEndOfTextReached || !exitDueToEndOfDOctypeReached);
    }

    /**
     * The fields are assigned before the switch because the color handlers read isDefault, and
     * calculateDrawingParameter runs last because it measures the text that handleDefault may
     * replace.
     */
    public void setValues(final HttpServletRequest request) {
      final String macro = request.getParameter("macro");
      final MacroWithEditorImage macroType =
          MacroWithEditorImage.valueMacroName(macro);
      final String textString = getParamValue(request, "text");
      final boolean isDefault =
          Boolean.parseBoolean(request.getParameter("isDefault"));
      final String doctypeString = getParamValue(request, "doctype");

      this.macroType = macroType;
      this.doctype = doctypeString;
      this.text = textString;
      this.isDefault = isDefault;

      // PROJECTDOC_TERM_MACRO shares the name-list colors but falls to the default 11-point font
      // in fetchFont.
      switch (macroType) {
      case PROJECTDOC_TERM_MACRO:
      case PROJECTDOC_NAME_LIST:
        handleNameListColors();
        break;

      case PROJECTDOC_TAG_LIST_MACRO:
        handleTagListColors();
        break;

      case PROJECTDOC_LINK_WIKI:
        handleLinkWikiColors();
        break;

      default:
        handleDefault(request);
        break;
      }
      calculateDrawingParameter();
    }

    /**
     * Measures on a throwaway image so the real image can be created at the exact width; every
     * case builds the same 255 x 18 image of type 2, which is BufferedImage.TYPE_INT_ARGB.
     */
    private void calculateDrawingParameter() {
      final BufferedImage tmpImage;
      switch (macroType) {
      case PROJECTDOC_NAME_LIST:
        tmpImage = new BufferedImage(MAX_IMAGE_WITH + 5, 18, 2);
        break;

      case PROJECTDOC_TAG_LIST_MACRO:
        tmpImage = new BufferedImage(MAX_IMAGE_WITH + 5, 18, 2);
        break;

      case PROJECTDOC_LINK_WIKI:
        tmpImage = new BufferedImage(MAX_IMAGE_WITH + 5, 18, 2);
        break;

      default:
        tmpImage = new BufferedImage(MAX_IMAGE_WITH + 5, 18, 2);
        break;
      }
      final Graphics2D tmpG = tmpImage.createGraphics();
      final Font font = fetchFont();
      tmpG.setFont(font);
      final int txtHeight = tmpG.getFontMetrics().getHeight();
      // 20 pixels of horizontal padding: the final width is text width plus 20, leaving about 10
      // pixels on each side once the text is centered.
      final int xBuffer = 20;
      final int eWidth = tmpG.getFontMetrics().stringWidth("...");
      final String shortenedText = shortenText(tmpG, xBuffer, eWidth);
      final int txtWidth = tmpG.getFontMetrics().stringWidth(shortenedText);

      imageWidth = txtWidth + xBuffer;
      // Height is fixed at 20 regardless of font; textHeight is kept only for vertical centering
      // in drawImage.
      imageHeight = 20;
      textHeight = txtHeight;
      textToDraw = shortenedText;
      tmpG.dispose();
    }

    /**
     * The three list-style macros use 14-point Arial, italic when isDefault; every other macro
     * type uses plain 11-point Arial. drawImage calls this again so the drawn text matches the
     * measured one.
     */
    private Font fetchFont() {
      final Font font;
      switch (macroType) {
      case PROJECTDOC_NAME_LIST:
      case PROJECTDOC_TAG_LIST_MACRO:
      case PROJECTDOC_LINK_WIKI:
        if (isDefault) {
          font = new Font("Arial", Font.ITALIC, 14);
        } else {
          font = new Font("Arial", Font.PLAIN, 14);
        }
        break;
      default:
        font = new Font("Arial", Font.PLAIN, 11);
        break;
      }
      return font;
    }

    private void handleDefault(final HttpServletRequest request) {
      final String textParam = request.getParameter("text");
      // Reads the raw text parameter without the decoding getParamValue applies and replaces the
      // value setValues stored; a blank parameter becomes "default".
      text = StringUtils.isNotBlank(textParam) ? textParam : "default";

      // For a Settings created in doGet no color is set yet, so each of these defaults applies.
      if (fontColor == null) {
        fontColor = "0x000000";
      }

      if (backgroundColor == null) {
        backgroundColor = "0xAAAAAA";
      }

      if (borderColor == null) {
        borderColor = "0xFFFFFF";
      }
    }

    private void handleLinkWikiColors() {
      if (isDefault) {
        fontColor = "0x808080";
      } else {
        fontColor = "0x000000";
      }
      backgroundColor = "0xFAFAFA";
      borderColor = "0x808080";
    }

    private void handleNameListColors() {
      if (isDefault) {
        fontColor = "0x808080";
      } else {
        fontColor = "0x000000";
      }
      backgroundColor = "0xF0F0F0";
      borderColor = "0xFFFFFF";
    }

    private void handleTagListColors() {
      handleNameListColors();
    }
  }

  /**
   * Returns the parameter HTML-decoded; when EncodingUtils rejects the raw value, its bytes in the
   * request charset (UTF-8 if none is given) are first re-read as UTF-8.
   */
  @Nullable
  private static String getParamValue(HttpServletRequest request, String paramName)
  {
    String originalString = request.getParameter(paramName);
    if (LOG.isDebugEnabled()) {
      LOG.debug("{} = {}", paramName, originalString);
    }
    if (originalString != null && !EncodingUtils.isSafe(originalString)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("{} is not safe.", paramName);
      }
      Charset requestCharset = HttpUtils.getCharsetWithUtf8Default(request);
      originalString =
          new String(originalString.getBytes(requestCharset),
              StandardCharsets.UTF_8);
      if (LOG.isDebugEnabled()) {
        LOG.debug("{} is now safe: {}", paramName, originalString);
      }
    }
    String decodedString = EncodingUtils.htmlDecode(originalString);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Returning decoded value for {} : {}", paramName, decodedString);
    }
    return decodedString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init() throws ServletException
  {
    // No existing field is initialized...yet!
  }

  // ********************************* Methods **********************************

  @Override
  public void doGet(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException, ServletException
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Image requested." + LoggingUtils.getCytetixStackTrace());
    }

    final Settings settings = new Settings();
    settings.setValues(request);

    final BufferedImage image = drawImage(settings);

    response.setContentType("image/png");
    ImageIO.write(image, "png", response.getOutputStream());
    if (LOG.isDebugEnabled()) {
      LOG.debug("Image ({}x{}) successfully created.", image.getHeight(),
          image.getWidth());
    }
  }

  private BufferedImage drawImage(final Settings settings) {
    // Only the default branch exists, so every macro type is drawn the same way.
    switch (settings.macroType) {
    default:
      final BufferedImage image = new BufferedImage(settings.imageWidth, settings.imageHeight,
          BufferedImage.TYPE_INT_ARGB);

      final Graphics2D g = image.createGraphics();
      final Font font = settings.fetchFont();
      g.setFont(font);
      // Src replaces pixels outright, so the corners outside the rounded shape keep the image's
      // initial transparent pixels.
      g.setComposite(AlphaComposite.Src);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      g.setColor(settings.getBorderColorAsColor());
      // The border color fills the whole shape; the background fill, inset by 1 pixel on each
      // side, leaves a 1-pixel border ring.
      g.fill(new RoundRectangle2D.Float(0, 0, settings.imageWidth, settings.imageHeight, 4, 4));
      g.setColor(settings.getBackgroundColorAsColor());
      g.fill(new RoundRectangle2D.Float(1, 1, settings.imageWidth - 2, settings.imageHeight - 2, 4, 4));
      // SrcAtop lets the text paint only over pixels already covered by the filled shape.
      g.setComposite(AlphaComposite.SrcAtop);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setColor(settings.getFontColorAsColor());

      // Places the text's vertical middle on the image middle; e.g. height 20, font height 16 and
      // descent 4 give y = 10 + 8 - 4 = 14.
      final int yPos = ((settings.imageHeight / 2) + settings.textHeight / 2)
          - g.getFontMetrics().getDescent();
      // e.g. image width 120 and text width 100 give x = 60 - 50 = 10.
      final int xPos = (settings.imageWidth / 2)
          - g.getFontMetrics().stringWidth(settings.textToDraw) / 2;
      g.drawString(settings.textToDraw, xPos, yPos);
      g.dispose();
      return image;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy()
  {
    super.destroy();
  }
}
