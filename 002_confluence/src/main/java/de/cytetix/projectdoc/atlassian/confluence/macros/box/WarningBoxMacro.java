/*
 * Declares a warning box that delegates all rendering to AbstractBoxMacro. The constructor only
 * forwards the services with four fixed strings. The last two strings are the same ones
 * PendingBoxMacro passes.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;

/**
 * Renders a warning box.
 *
 */
public class WarningBoxMacro extends AbstractBoxMacro {
  public WarningBoxMacro(final CoreMacroServices core,
      final PageBuilderService pageBuilderService,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService) {
    // Only the first two strings separate this box from PendingBoxMacro, which passes the same
    // "error" and "problem".
    super(core, "warning", "warning", "error", "problem", pageBuilderService,
        spaceAdminCenter, documentService);
  }
}
