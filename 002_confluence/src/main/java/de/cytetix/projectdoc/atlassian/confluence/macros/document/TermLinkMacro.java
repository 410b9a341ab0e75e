/*
 * Renders a link to a term document by reusing the wiki link macro. Before the superclass builds
 * the link, it forces the no-docs and space-reference CSS parameters to false. Unlike the static
 * document link, it supplies no default CSS class; besides these parameters it changes only its
 * label key.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.CreateButtonTxService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

/**
 * Produces a link to a term document.
 */
public class TermLinkMacro extends WikiLinkMacro {
  // ********************************* Methods ********************************

  // --- macro ----------------------------------------------------------------

  /**
   * Constructor.
   */
  public TermLinkMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final ProjectdocDoctypeService doctypeService, final ProjectdocUser user,
      final CreateButtonTxService createButtonService,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final SearchManager searchManager) {
    super(core, bootstrapManager, doctypeService, user, createButtonService,
        predefinedSearchBuilder, searchManager);
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    // Both keys are set to false in the caller's map, replacing any value the user gave, before
    // the superclass runs.
    parameters.put("render-no-docs-css", "false");
    parameters.put("render-space-ref-css", "false");

    return super.licensedExecute(parameters, body, conversionContext);
  }

  @Override
  protected String getMacroNameKey() {
    // This class has no MACRO_NAME constant, so the label key is spelled out in full and names the
    // term-link macro.
    return "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-term-link-macro.label";
  }
}
