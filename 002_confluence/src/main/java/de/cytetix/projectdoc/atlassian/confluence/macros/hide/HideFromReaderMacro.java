/*
 * Shows the rich-text body only to viewers with edit access to the rendered content. The check is
 * delegated to AuthHelper, which uses the permission manager and the inherited spaceAdminCenter.
 * Anyone the check rejects gets a span or div with class projectdoc-hide and the HTML-encoded
 * replacement text instead.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.hide;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.util.GeneralUtil;

import de.cytetix.projectdoc.atlassian.confluence.tools.auth.AuthHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

/**
 * Hides the content of the macro representation from readers.
 */
public class HideFromReaderMacro extends LicenseMacro
{
  /**
   * Names the parameter holding the text shown in place of the body.
   */
  protected static final String PARAM_REPLACEMENT = "replacement";

  /**
   * Names the parameter that picks a span (true) or a div (false) for the placeholder.
   */
  protected static final String PARAM_INLINE = "inline";

  /**
   * Kept only to build the AuthHelper on each execution.
   */
  private final PermissionManager permissionManager;

  public HideFromReaderMacro(final CoreMacroServices core,
      final PermissionManager permissionManager)
  {
    super(core);
    this.permissionManager = permissionManager;
  }

  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    // The output type is block even when the inline parameter makes the placeholder a span.
    return Macro.OutputType.BLOCK;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters, final String body,
      final ConversionContext context) throws MacroExecutionException
  {
    // Permissions are checked against the entity being rendered, taken from the conversion
    // context.
    final ContentEntityObject entity = context.getEntity();
    final AuthHelper auth = new AuthHelper(permissionManager, spaceAdminCenter);
    // A false result covers both missing edit rights and the case that AuthHelper reports as
    // pretending otherwise, and either one hides the body.
    final boolean edit = auth.hasEditPrivsAndIsNotPretendingOtherwise(context, entity);
    if (!edit)
    {
      final boolean inline =
          MacroUtils.getParameterAsBoolean(parameters, PARAM_INLINE, "false");
      // The inline parameter defaults to "false", giving a div unless inline is set.
      final String elementName = inline ? "span" : "div";
      // Builds the same placeholder markup as the anonymous-user macro. For example, replacement
      // "Draft" with default inline gives <div class="projectdoc-hide">Draft</div> plus a newline.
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

    // A body the helper counts as empty renders as nothing instead of being passed through.
    if (EmptyPageBodyHelper.createWithoutIgnore().isEmpty(body))
    {
      return "";
    }

    return body;
  }
}
