/*
 * Declares a tip box. AbstractBoxMacro does all the rendering, and this class only supplies four
 * fixed strings and forwards the injected services. No other behaviour is overridden.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;

/**
 * Renders a tip box.
 *
 */
public class TipBoxMacro extends AbstractBoxMacro {
  public TipBoxMacro(final CoreMacroServices core,
      final PageBuilderService pageBuilderService,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService) {
    // "tip" appears both as the first and second argument here. No other box macro in this package
    // passes "approve" or "success".
    super(core, "tip", "tip", "approve", "success", pageBuilderService,
        spaceAdminCenter, documentService);
  }
}
