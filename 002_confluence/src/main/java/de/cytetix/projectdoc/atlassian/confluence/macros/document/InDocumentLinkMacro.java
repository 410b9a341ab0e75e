/*
 * Renders a link to an anchor in the current document through WikiLinkMacro. licensedExecute
 * forces the document parameter to "@self" and switches off two CSS flags. It passes
 * "projectdoc-intra-document-link" as the default CSS class. When no label is given, it may take
 * the label from the anchor before delegating, and getImageLabelText builds the placeholder text
 * from the label and anchor parameters.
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

import org.apache.commons.lang3.StringUtils;

/**
 * A link to a header <em>within</em> the ProjectDoc document.
 *
 */
@SuppressWarnings("ucd")
public class InDocumentLinkMacro
    extends WikiLinkMacro
{
  // ******************************** Constants ********************************

  public static final String MACRO_NAME =
      "projectdoc-in-document-link-macro";
  
  private static final String CSS_INTRA_DOCUMENT_LINK =
      "projectdoc-intra-document-link";

  // ***************************** Initialization ******************************

  public InDocumentLinkMacro(final CoreMacroServices core,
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
    parameters.put("render-no-docs-css", "false");
    parameters.put("render-space-ref-css", "false");
    // "@self" replaces any user-given document, so the link always targets the page being
    // rendered.
    parameters.put("document", "@self");

    provideDefaultCss(parameters, CSS_INTRA_DOCUMENT_LINK);

    // without a label, an anchor not starting with '#' is used as label
    final String label =
        getParameter(parameters, "label", null);
    // Example: no label with anchor "Scope" sets the label to "Scope". With anchor "#scope" no
    // label is set, and the superclass decides what to show.
    if (StringUtils.isBlank(label))
    {
      final String anchor = getParameter(parameters, "anchor", null);
      if (StringUtils.isNotBlank(anchor))
      {
        // charAt(0) is safe here because the anchor was just checked to be non-blank.
        if (anchor.charAt(0) != '#')
        {
          parameters.put("label", anchor);
        }
      }
    }

    return super.licensedExecute(parameters, body, conversionContext);
  }

  @Override
  protected String getImageLabelText(final Map<String, String> params,
      final String page)
  {
    final String label = params.get("label");
    final String anchor = params.get("anchor");

    // The label and anchor are joined with "|" via ignoreNullJoin, so the editor placeholder shows
    // both values.
    final String text = ignoreNullJoin("|", label, anchor);
    return text;
  }

  @Override
  protected String getMacroNameKey()
  {
    // The superclass looks up this macro's display name through the key.
    return "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-in-document-link-macro.label";
  }

}
