/*
 * Keeps the base property-macro behaviour but disables short-description extraction twice: it
 * forces the extract-short-description-from-metadata-table parameter to "false" before rendering
 * and returns false from extractShortDescription.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

public class DocumentPropertiesSupplierMacro
    extends AbstractDocumentPropertiesMacro
{

  public static final String MACRO_NAME = "projectdoc-properties-supplier-macro";

  public DocumentPropertiesSupplierMacro(final CoreMacroServices core,
      final ProjectdocUser user)
  {
    super(core, user, false);
  }

  @Override
  protected void overrideParameters(final I18NBean i18n, final String body,
      final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    // The user's setting for this parameter is overwritten, so it cannot turn extraction back on.
    parameters.put("extract-short-description-from-metadata-table", "false");
  }

  @Override
  protected boolean extractShortDescription(
      final MacroParameterConfig parameterConfig)
  {
    return false;
  }

}
