/*
 * Declares a tag list macro variant that keeps DefaultTagListMacro's rendering and changes only
 * its macro contract. It takes a plain-text body, renders inline and reports its own macro name.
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

public class TagBodyListMacro extends DefaultTagListMacro
{
  /**
   * Returned by getMacroName in place of the parent class's value.
   */
  private static final String MACRO_NAME = "projectdoc-tag-body-list-macro";

  /**
   * Passes every service unchanged to the parent; this class adds no state of its own.
   */
  public TagBodyListMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager,
      final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final CreateButtonTxService createButtonService)
  {
    super(core, user, bootstrapManager, labelManager, formatSettingsManager,
        searchManager, predefinedSearchBuilder, doctypeService,
        createButtonService);
  }

  @Override
  public Macro.BodyType getBodyType()
  {
    // The body reaches the macro as plain text, not as rich text.
    return Macro.BodyType.PLAIN_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    // Inline output lets the macro sit inside a paragraph instead of forming a block of its own.
    return Macro.OutputType.INLINE;
  }

  @Override
  protected String getMacroName()
  {
    return MACRO_NAME;
  }
}
