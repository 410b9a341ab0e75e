/* Host stand-in (not Confluence): the code block macro Confluence bundles, its body as preformatted text. */
package confluence.host;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Renders the plain-text body as a code block: the title (if any) above, the language as a class.
 */
final class CodeMacro implements Macro
{
  @Override
  public String execute(final Map<String, String> parameters, final String body,
      final ConversionContext context)
  {
    // Only title and language are read; Confluence's code macro also honours parameters such as
    // linenumbers, theme and collapse.
    final String title = parameters.get("title");
    return "<div class=\"code panel\">"
        + (title != null ? "<div class=\"codeHeader\">" + StringEscapeUtils.escapeHtml4(title)
            + "</div>" : "")
        + "<pre class=\"code language-" + StringEscapeUtils.escapeHtml4(
            parameters.getOrDefault("language", "text")) + "\">"
        + StringEscapeUtils.escapeHtml4(body) + "</pre></div>";
  }

  @Override
  public BodyType getBodyType()
  {
    return BodyType.PLAIN_TEXT;
  }

  @Override
  public OutputType getOutputType()
  {
    return OutputType.BLOCK;
  }
}
