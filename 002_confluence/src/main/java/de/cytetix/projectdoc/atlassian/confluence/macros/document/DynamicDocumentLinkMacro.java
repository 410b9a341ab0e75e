/*
 * Renders a site-internal document link by reusing WikiLinkMacro with fixed settings. Before
 * delegating, licensedExecute writes false into the render-no-docs-css and render-space-ref-css
 * parameters. It also passes "projectdoc-intra-site-link" as the default CSS class, and
 * getMacroNameKey supplies this macro's own label key.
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
 * Renders a link to a document within the site.
 *
 */
@SuppressWarnings("ucd")
public class DynamicDocumentLinkMacro
    extends WikiLinkMacro
{
  // ******************************** Constants ********************************

  public static final String MACRO_NAME =
      "projectdoc-dynamic-document-link-macro";

  // ***************************** Initialization ******************************

  public DynamicDocumentLinkMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final ProjectdocDoctypeService doctypeService,
      final ProjectdocUser user,
      final CreateButtonTxService createButtonService,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final SearchManager searchManager)
  {
    super(core, bootstrapManager, doctypeService, user, createButtonService,
        predefinedSearchBuilder, searchManager);
  }

  // ********************************* Methods *********************************

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body,
      final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    // Both flags are written unconditionally, so values given by the user for these parameters are
    // replaced before the superclass reads them.
    parameters.put("render-no-docs-css", "false");
    parameters.put("render-space-ref-css", "false");

    // This runs after the flag overrides and before delegation, so the superclass sees the CSS
    // parameter already prepared.
    provideDefaultCss(parameters, "projectdoc-intra-site-link");

    return super.licensedExecute(parameters, body, conversionContext);
  }

  @Override
  protected String getMacroNameKey()
  {
    // The superclass obtains the macro's display name through this i18n key rather than a
    // hard-coded text.
    return "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-dynamic-document-link-macro.label";
  }

}
