/*
 * Shows the rich-text body to logged-in users only. An anonymous viewer instead gets a span or div
 * with class projectdoc-hide that contains the HTML-encoded replacement text.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.hide;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.User;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

/**
 * Hides the content of the macro representation from non logged in users.
 */
public class HideFromAnonymousUserMacro extends LicenseMacro
{
  /**
   * Names the parameter holding the text that anonymous viewers see in place of the body.
   */
  protected static final String PARAM_REPLACEMENT = "replacement";

  /**
   * Names the parameter that selects span (true) or div (false) for the placeholder element.
   */
  protected static final String PARAM_INLINE = "inline";

  public HideFromAnonymousUserMacro(final CoreMacroServices core)
  {
    super(core);
  }

  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  @Override
  public String licensedExecute(Map<String, String> parameters, String body, ConversionContext context)
      throws MacroExecutionException
  {
    // A null user means the request is anonymous, and only that case gets the placeholder.
    final User user = MacroUtils.getAuthenticatedUser();
    if (user == null)
    {
      final boolean inline =
          MacroUtils.getParameterAsBoolean(parameters, PARAM_INLINE, "false");
      // The inline parameter defaults to "false", so the placeholder is a div unless inline is
      // set.
      final String elementName = inline ? "span" : "div";
      // The replacement text is HTML-encoded so it appears as text; with no replacement the
      // element is empty. For example, replacement "Log in" with inline true gives <span
      // class="projectdoc-hide">Log in</span> plus a newline.
      final String text = new StringBuilder().append("<")
          .append(elementName)
          .append(" class=\"")
          .append("projectdoc-hide")
          .append("\">")
          .append(GeneralUtil.htmlEncode(
              MacroUtils.getParameter(parameters, PARAM_REPLACEMENT, "")))
          .append("</")
          .append(elementName)
          .append(">\n")
          .toString();
      return text;
    }

    // A body the helper counts as empty yields an empty string rather than empty markup.
    if (EmptyPageBodyHelper.createWithoutIgnore().isEmpty(body))
    {
      return "";
    }

    return body;
  }
}
