/*
 * Builds the HTML of error and help boxes. The public box methods end in the five-argument
 * renderHelpAndErrorPage, which writes a fixed AUI error container and adds a paragraph for each
 * of summary, code, details and ref that is not blank. The other overloads fill those parts from
 * i18n keys or from a TemplateParseException. renderWarningMessage instead delegates to
 * RenderUtils.blockError.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.common;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplateParseException;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.apache.commons.lang3.StringUtils;

public class MessageRenderer
{
  // --- construction ---------------------------------------------------------

  private MessageRenderer()
  {
    // nothing to do.
  }

  // --- command --------------------------------------------------------------

  public static String renderWarningMessage(final String message)
  {
    return RenderUtils.blockError(message, "");
  }

  /**
   * The exception's template goes into the code section and its message into details; message and
   * template are HTML-encoded, the i18n texts are used as they are.
   */
  public static String renderErrorMessageBox(final I18NBean i18n,
      final TemplateParseException e)
  {
    final String title =
        i18n.getText("de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.template-parsing-exception.title");
    // A parse error found by the parser itself has no cause; its own message is shown then.
    final Throwable cause = e.getCause() != null ? e.getCause() : e;
    // A non-negative index selects the message with a position, e.g. index 12 passes "12" and the
    // encoded message; -1 or below selects the noIndex variant.
    final String details =
        e.getIndex() > -1
            ? i18n.getText("de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.template-parsing-exception",
                new Object[] { String.valueOf(e.getIndex()),
                    encodeText(cause.getMessage()) })
            : i18n.getText("de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.template-parsing-exception.noIndex",
                new Object[] { encodeText(cause.getMessage()) });
    final String code = encodeText(e.getTemplate());

    return renderHelpAndErrorPage(title, null, code, details, null);
  }

  private static String encodeText(final String text)
  {
    // Null stays null, so a missing template yields no code paragraph downstream.
    return text != null ? EncodingUtils.encodeHtmlAttributeValue(text) : null;
  }

  /**
   * The details go into the details paragraph; no summary, code or ref is written.
   */
  public static String renderErrorMessageBox(final String title,
      final String details)
  {
    return renderHelpAndErrorPage(title, null, details, null);
  }

  /**
   * Reads four texts under one key prefix, e.g. prefix "x.y" reads "x.y.title", "x.y.summary",
   * "x.y.contents" and "x.y.ref"; the contents end up as the details paragraph.
   */
  public static String renderHelpAndErrorPage(final I18NBean i18n,
      final String messageKeyPrefix)
  {
    final String title =
        i18n.getText(messageKeyPrefix + ".title");
    final String summary =
        i18n.getText(messageKeyPrefix + ".summary");
    final String contents =
        i18n.getText(messageKeyPrefix + ".contents");
    final String ref =
        i18n.getText(messageKeyPrefix + ".ref");
    return renderHelpAndErrorPage(title, summary, contents, ref);
  }

  public static String renderHelpAndErrorPage(final String title,
      final String summary, final String details, final String ref)
  {
    return renderHelpAndErrorPage(title, summary, null, details, ref);
  }

  public static String renderHelpAndErrorPage(final String title,
      final String summary, final String code, final String details,
      final String ref)
  {
    // All parts are appended verbatim, so any encoding must already be done by the caller. The
    // title is always written, even when blank, while the other four parts are skipped when blank.
    final StringBuilder buffer = new StringBuilder(1024);
    buffer.append(
        "<div class=\"aui-message aui-message-error error projectdoc-box shadowed error-macro\" data-projectdoc-box-type=\"error\" data-projectdoc-no-property-value-but=\"recursion-detection\">\n");
    buffer.append("  <div class=\"box-icon box-icon-error\"></div>\n");
    buffer.append("  <div class=\"title\">").append(title).append("</div>\n");
    buffer.append("  <div class=\"message-content\">");
    if(StringUtils.isNotBlank(summary)) { buffer.append("<p><strong><i>").append(summary).append("</i></strong></p>\n"); }
    if(StringUtils.isNotBlank(code)) { buffer.append("<p><code>").append(code).append("</code></p>\n"); }
    if(StringUtils.isNotBlank(details)) { buffer.append("<p>").append(details).append("</p>"); }
    if(StringUtils.isNotBlank(ref)) { buffer.append("<p>").append(ref).append("</p>\n"); }
    buffer.append("  </div>\n</div>\n");
    final String error = buffer.toString();
    return error;
  }
}
