/*
 * Shows the plain-text body only to a logged-in user with EDIT permission on the rendered entity,
 * and only when the space console's pretend-being-a property is blank or "writer". Every other
 * viewer gets just the HTML-encoded replacement text, which defaults to "******", with no wrapping
 * element.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.hide;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.User;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Hides the text of the macro from viewers without edit permission.
 */
public class HideTextFromViewerMacro extends LicenseMacro {
  protected static final String PARAM_REPLACEMENT = "replacement";

  /**
   * Used to check EDIT permission for the current user on the rendered entity.
   */
  private final PermissionManager permissionManager;

  public HideTextFromViewerMacro(final CoreMacroServices core,
      final PermissionManager permissionManager) {
    super(core);
    this.permissionManager = permissionManager;
  }

  @Override
  public Macro.BodyType getBodyType() {
    // The body is plain text, so it is returned as given to editors.
    return Macro.BodyType.PLAIN_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.INLINE;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body,
      final ConversionContext context)
      throws MacroExecutionException {
    final ContentEntityObject entity = context.getEntity();
    final User user = MacroUtils.getAuthenticatedUser();
    // The null check short-circuits, so hasPermission is never called for an anonymous viewer.
    final boolean hasEditPrivs = user != null && permissionManager
        .hasPermission(user, Permission.EDIT, entity);
    // Both conditions must hold. An editor whose space is set to pretend to be some other role
    // sees the replacement.
    final boolean edit = hasEditPrivs && isNotPretendingAnythingOtherThanWriter(context);
    if (!edit) {
      // Unlike the other hide macros, no span or div is added; the result is only the encoded
      // replacement, for example "******" when none is set.
      return GeneralUtil.htmlEncode(
          MacroUtils.getParameter(parameters, PARAM_REPLACEMENT, "******"));
    }

    // An empty body renders as an empty string.
    if (EmptyPageBodyHelper.createWithoutIgnore().isEmpty(body)) {
      return "";
    }

    return body;
  }

  /**
   * Reads pretend-being-a from the console for the context's space. A blank value or exactly
   * "writer" counts as not pretending. For example, "reader" returns false, so even editors get
   * the replacement.
   */
  private boolean isNotPretendingAnythingOtherThanWriter(
      final ConversionContext context) {
    final SpaceAdminConsole console = spaceAdminCenter.ensureConsoleFor(context);
    final String pretendBeingAValue = console
        .getPropertyAsString("pretend-being-a");
    return StringUtils.isBlank(pretendBeingAValue) || "writer"
        .equals(pretendBeingAValue);
  }
}
