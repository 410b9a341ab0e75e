/*
 * Contract for building placeholder images from styled title text, an icon stream and colors.
 * Variants take a single line or a list of lines, and optionally a border color and a heading
 * flag. getPlaceholderHeading is the variant MacroPlaceholderServletFilter calls, and the last
 * method builds an image from an icon and a size alone.
 */
package de.cytetix.projectdoc.atlassian.confluence.servlet;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;

/**
 * Factory to generate place holder images.
 */
public interface PlaceholderImageFactory {
  // --- business ---------------------------------------------------------------

  BufferedImage getPlaceholderImage(StyledString title, InputStream icon,
                                    Color backgroundColor);

  BufferedImage getPlaceholderImage(StyledString title, InputStream icon,
                                    Color backgroundColor, Color borderColor, boolean hasHeading);

  BufferedImage getPlaceholderImage(List<StyledString> title,
                                    InputStream icon, Color backgroundColor);

  BufferedImage getPlaceholderImage(List<StyledString> title,
                                    InputStream icon, Color backgroundColor, Color borderColor,
                                    boolean hasHeading);

  BufferedImage getPlaceholderHeading(StyledString title, InputStream icon,
                                      Color backgroundColor);

  BufferedImage getPlaceholderImage(final InputStream icon, final int size);

}
