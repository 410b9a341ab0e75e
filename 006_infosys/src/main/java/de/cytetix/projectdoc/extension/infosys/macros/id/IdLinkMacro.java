/*
 * Renders an inline anchor for an identifier, optionally prefixed by a protocol, from the id,
 * protocol, label and title parameters. The pseudo-URL becomes the href only when hasScriptScheme
 * finds no javascript, vbscript or data scheme. Label and title default to that pseudo-URL, and a
 * blank id yields empty output.
 */
package de.cytetix.projectdoc.extension.infosys.macros.id;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.extension.infosys.util.UnifiedApiMacro;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The IdLink macro renders a link for an identifier.
 */
public class IdLinkMacro extends UnifiedApiMacro
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  private static final String PARAM_ID = "id";

  private static final String PARAM_LABEL = "label";

  private static final String PARAM_TITLE = "title";

  private static final String PARAM_PROTOCOL = "protocol";

  // ****************************** Inherited Methods *************************

  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.NONE;
  }

  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  public String execute(final Map<String, String> parameters, final String body,
      final ConversionContext context) throws MacroExecutionException
  {
    final String id = getParameter(parameters, PARAM_ID, null);
    if (StringUtils.isNotBlank(id))
    {
      final String protocol = getParameter(parameters, PARAM_PROTOCOL, null);
      // The protocol is concatenated without a separator, so protocol "tel:" and id "42" give
      // "tel:42"; the protocol value must carry its own colon.
      final String pseudoUrl = StringUtils.isNotBlank(protocol) ? protocol + id : id;
      final String label = getParameter(parameters, PARAM_LABEL, pseudoUrl);
      final String title = getParameter(parameters, PARAM_TITLE, pseudoUrl);

      final StringBuilder buffer = new StringBuilder(128);

      buffer.append("<a ");

      // For a script scheme the anchor is emitted without href, so the label still appears but is
      // not clickable.
      if (!hasScriptScheme(pseudoUrl))
      {
        EncodingUtils.appendEncodedAttribute(buffer, "href", pseudoUrl);
      }
      if (StringUtils.isNotBlank(title))
      {
        EncodingUtils.appendEncodedAttribute(buffer, "title", title);
      }

      buffer.append(">").append(EncodingUtils.htmlEncode(label)).append("</a>");

      return buffer.toString();
    }
    return "";
  }

  private static boolean hasScriptScheme(final String url)
  {
    final int colon = url.indexOf(':');
    if (colon == -1)
    {
      return false;
    }
    final StringBuilder scheme = new StringBuilder(colon);
    // Spaces and control characters before the colon are skipped and letters lower-cased, so "
    // Java Script:x" reads as "javascript". A '/', '?' or '#' before the colon means the colon
    // does not delimit a scheme.
    for (int i = 0; i < colon; i++)
    {
      final char ch = url.charAt(i);
      if (ch <= ' ' || ch == '\u007f')
      {
        continue;
      }
      if (ch == '/' || ch == '?' || ch == '#')
      {
        return false;
      }
      scheme.append(Character.toLowerCase(ch));
    }
    final String name = scheme.toString();
    return "javascript".equals(name) || "vbscript".equals(name)
        || "data".equals(name);
  }
}
