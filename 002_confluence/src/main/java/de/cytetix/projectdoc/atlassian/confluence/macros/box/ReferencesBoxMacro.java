/*
 * Declares a references box whose rendering lives entirely in AbstractBoxMacro. The constructor
 * hands the injected services and four fixed strings to the base class. The strings decide how
 * this box differs from its sibling box macros.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;

/**
 * Renders a box containing references.
 *
 */
public class ReferencesBoxMacro extends AbstractBoxMacro {
  public ReferencesBoxMacro(final CoreMacroServices core,
      final PageBuilderService pageBuilderService,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService) {
    // No other box macro in this package passes "information", "info" or "hint". Changing any of
    // these strings changes only this box.
    super(core, "references", "information", "info", "hint", pageBuilderService,
        spaceAdminCenter, documentService);
  }
}
