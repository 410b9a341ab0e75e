/*
 * Provides a shared static helper that prepends a print-hidden box naming the document type to a
 * renderer's buffer.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility for rendering related stuff.
 */
public class DisplayHelper
{
  // ********************************* Methods ********************************

  public static void renderDoctypeDiv(final String doctype,
      final StringBuilder buffer)
  {
    // A blank doctype writes nothing; otherwise the value is attribute-encoded in the class and
    // HTML-encoded as the box text.
    if (StringUtils.isNotBlank(doctype))
    {
      // CHECKSTYLE:OFF
      buffer.append("<div class='noprint doctype-"
          + EncodingUtils.encodeHtmlAttributeValue(doctype) + " doctype-box'>")
          .append(EncodingUtils.htmlEncode(doctype)).append("</div>\n");
      // CHECKSTYLE:ON
    }
  }
}
