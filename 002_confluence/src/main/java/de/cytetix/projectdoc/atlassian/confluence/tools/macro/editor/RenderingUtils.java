package de.cytetix.projectdoc.atlassian.confluence.tools.macro.editor;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.awt.Color;
import java.awt.Font;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

final class RenderingUtils
{
  // ****************************** Inner Classes *****************************

  // ****************************** Inner Interfaces **************************

  // ****************************** Class Methods *****************************

  @Nullable
  static String getParameterValue(final HttpServletRequest request,
      final String paramName)
  {
    String originalValue = request.getParameter(paramName);
    // Values not safe as they are are re-read as UTF-8 from their ISO-8859-1 bytes.
    if (originalValue != null && !EncodingUtils.isSafe(originalValue))
    {
      originalValue = new String(originalValue.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
    // HTML entities are decoded after the charset repair, so encoded characters in either form end
    // up as plain text.
    return EncodingUtils.htmlDecode(originalValue);
  }

  /** Creates a font for the definition. */
  static Font createFont()
  {
    // An unavailable font name falls back to a default logical font, so the measured widths depend
    // on the host's fonts.
    return new Font("Arial", Font.ITALIC, 14);
  }

  /** Create a color instance from a html color code. */
  static Color createAsColor(final String colorDescriptor)
  {
    // Accepts six hex digits with or without a leading 0x, e.g. "AAAAAA" and "0xAAAAAA" decode
    // alike. Color.decode throws NumberFormatException for anything it cannot parse.
    return Color.decode(colorDescriptor.startsWith("0x") ? colorDescriptor
        : "0x" + colorDescriptor);
  }
}
