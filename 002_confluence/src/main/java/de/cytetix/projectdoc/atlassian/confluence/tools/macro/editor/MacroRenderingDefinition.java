/*
 * Describes how a macro's editor placeholder is drawn and referenced. It covers the size, colors
 * and font, a Graphics2D for measuring, the image for a request, and the placeholder that points
 * at IMAGE_PATH.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.macro.editor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.ImagePlaceholder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

interface MacroRenderingDefinition
{
  // ********************************* Fields *********************************

  /**
   * The path for retrieving an image for rendering as a placeholder for the
   * dynamic content.
   */
  final static String IMAGE_PATH =
      "/plugins/servlet/projectdoc/editorMacroImagePlaceholder.png";

  // ********************************* Methods ********************************

  int getWidth();

  int getHeight();

  Color getBorderColor();

  Color getBackgroundColor();

  Color getFontColor();

  Font getFont();

  /**
   * The caller owns the returned graphics and disposes it; they draw onto a temporary image of
   * width by height and serve for font measurement.
   */
  Graphics2D createGraphics();

  BufferedImage createImage(HttpServletRequest request);

  /**
   * Builds the placeholder whose URL leads back to the image for these parameters.
   */
  ImagePlaceholder getImagePlaceholder(String macroName,
      Map<String, String> parameters, ConversionContext conversionContext);
}
