/*
 * Declares a box macro for pending questions or reported problems, with all rendering done by
 * AbstractBoxMacro. The constructor only forwards the injected services with four fixed strings.
 * It passes the same last two strings as WarningBoxMacro and differs only in the first two.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;

/**
 * Renders box for pending questions or reported problems.
 *
 */
public class PendingBoxMacro extends AbstractBoxMacro {
  public PendingBoxMacro(final CoreMacroServices core,
      final PageBuilderService pageBuilderService,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService) {
    // Only these four strings set this box apart from the other box macros. Reusing "pending" as
    // the first argument in another macro would make the two impossible to tell apart.
    super(core, "pending", "warning", "error", "problem", pageBuilderService,
        spaceAdminCenter, documentService);
  }
}
