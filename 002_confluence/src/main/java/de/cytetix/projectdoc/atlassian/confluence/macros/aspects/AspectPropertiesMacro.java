package de.cytetix.projectdoc.atlassian.confluence.macros.aspects;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.macros.document.DocumentPropertiesSupplierFromDocumentsMacro;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The implementation of the macro
 * <code>{aspect-properties-macro}...{aspect-properties-macro}</code> that
 * renders property values from the supplied documents. If no supplier
 * properties are given, the aspects property of the document is used.
 */
public class AspectPropertiesMacro
    extends DocumentPropertiesSupplierFromDocumentsMacro
{
  // ********************************* Constants *********************************

  /**
   * The name of this macro.
   */
  public static final String MACRO_NAME =
      "projectdoc-aspect-properties-macro";

  // ******************************** Constructors *******************************

  /**
   * Default constructor.
   *
   * @param coreServices
   *          the superordinate macro services.
   * @param user
   *          the service for user related operations.
   */
  public AspectPropertiesMacro(final CoreMacroServices coreServices,
      final ProjectdocUser user)
  {
    super(coreServices, user);
  }

  // ****************************** Inherited Methods ****************************

  @Override
  protected void overrideParameters(final I18NBean i18n, final String body,
      final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    // The parent runs first, so the default below only fills a gap left after the inherited
    // parameter handling.
    super.overrideParameters(i18n, body, parameters, conversionContext);

    final String referenceProperties =
        parameters.get("supplier-properties");
    // Blank here means null, empty or whitespace only; any of these falls back to the localized
    // name of the aspects property, so a document without explicit supplier properties reads its
    // aspects.
    if (StringUtils.isBlank(referenceProperties))
    {
      // The localized text, not a fixed key, becomes the property name, so the lookup follows the
      // user's language.
      @SuppressWarnings("deprecation")
      final String newValue = i18n.getText("projectdoc.doctype.common.aspects");
      parameters.put(
          "supplier-properties",
          newValue);
    }
  }

}
