/*
 * Links to other documents by reusing the wiki link macro with adjusted parameters. Before
 * delegating, it switches off the no-docs and space-reference CSS and supplies
 * projectdoc-intra-site-link as the default CSS class. The link itself is built by the superclass;
 * this class changes only those parameters and its label key.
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
 * Produces a link to other documents, rendered with the intra-site link CSS
 * class by default.
 */
public class StaticDocumentLinkMacro extends WikiLinkMacro {
  // ********************************* Constants *****************************

  /** The name of the macro. */
  public static final String MACRO_NAME = "projectdoc-static-document-link-macro";

  // ********************************* Methods ********************************

  // --- macro ----------------------------------------------------------------

  /**
   * Constructor.
   */
  public StaticDocumentLinkMacro(final CoreMacroServices core,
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
    // Writes into the caller's parameter map, so these values replace anything given for the two
    // keys before the superclass reads them.
    parameters.put("render-no-docs-css", "false");
    parameters.put("render-space-ref-css", "false");
    // Must run before the superclass call so the default CSS class is already in the map when the
    // link is rendered.
    provideDefaultCss(parameters, "projectdoc-intra-site-link");

    return super.licensedExecute(parameters, body, conversionContext);
  }

  @Override
  protected String getMacroNameKey() {
    // Joins the plugin prefix, MACRO_NAME and ".label", giving a key that ends in
    // "projectdoc-static-document-link-macro.label".
    return "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence."
        + MACRO_NAME + ".label";
  }
}
