/*
 * Name-list macro that inherits all list building from DefaultNameListMacro and changes only how
 * Confluence treats it: its body is plain text and its output is inline. The constructor forwards
 * every service unchanged.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.CreateButtonTxService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * Macro that renders a list of names by taking the body of the documents listed
 * by the query.
 */
public class NameBodyListMacro extends DefaultNameListMacro {
  // ********************************** Constants *****************************

  private static final String MACRO_NAME = "projectdoc-name-body-list";

  // ********************************** Initialization ************************

  public NameBodyListMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager,
      final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final CreateButtonTxService createButtonService) {
    // Every argument is passed to the parent in the same order it was received.
    super(core, user, bootstrapManager, labelManager, formatSettingsManager,
        searchManager, predefinedSearchBuilder, doctypeService,
        createButtonService);
  }

  // ********************************* XhtmlMacro *****************************

  @Override
  public Macro.BodyType getBodyType() {
    // Plain text means the body reaches the macro as unrendered text, not as rich content.
    return Macro.BodyType.PLAIN_TEXT;
  }

  // ********************************* ProjectdocMacro ************************

  @Override
  public Macro.OutputType getOutputType() {
    // Inline output lets the names sit within running text instead of forming a block of their
    // own.
    return Macro.OutputType.INLINE;
  }

  // ********************************* AbstractProjectdocMacro ************************

  @Override
  protected String getMacroName() {
    // Returns the constant under which this variant is identified.
    return MACRO_NAME;
  }
}
