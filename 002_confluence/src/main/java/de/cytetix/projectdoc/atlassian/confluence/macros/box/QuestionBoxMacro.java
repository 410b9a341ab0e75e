/*
 * Declares a question box that leaves all rendering to AbstractBoxMacro. The constructor passes
 * the services and four fixed strings. The last three strings match the ones VersionBoxMacro
 * passes, so the two differ only in their first argument.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;

/**
 * Renders a question box.
 *
 */
public class QuestionBoxMacro extends AbstractBoxMacro {
  public QuestionBoxMacro(final CoreMacroServices core,
      final PageBuilderService pageBuilderService,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService) {
    // "question" is the only argument that sets this box apart from VersionBoxMacro. The other
    // three strings are identical in both macros.
    super(core, "question", "note", "warning", "warning", pageBuilderService,
        spaceAdminCenter, documentService);
  }
}
