/*
 * Runs the shared properties macro and adds two things to its output. When the platform manager
 * reports a dependency issue, the report is placed above the output. A style block sets heading
 * numbering from the document's heading-number-start property. The macro also hides more
 * properties than the base macro: any marked unsupplied, and any whose value matches a default
 * listed under the context property projectdoc-property-default-values- followed by the property
 * name. hook and isToHide override base steps, and the base macro decides when they run.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.status.ProjectdocPlatformManager;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate.PlatformAddonDepencencyValidationReport;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

public class DocumentPropertiesMarkerMacro
    extends AbstractDocumentPropertiesMacro
{
  // ********************************* Fields *********************************

  public static final String MACRO_PROJECTDOC_PROPERTIES_MARKER =
      "projectdoc-properties-marker";
  public static final String PARAM_DOCTYPE = "doctype";

  private static final String SP_DEFAULT_VALUE =
      "projectdoc-property-default-values-";

  private final ProjectdocPlatformManager platformManager;

  // ****************************** Constructors ******************************

  public DocumentPropertiesMarkerMacro(final CoreMacroServices core,
      final ProjectdocUser user,
      final ProjectdocPlatformManager platformManager)
  {
    super(core, user, true);
    this.platformManager = platformManager;
  }

  // ********************************* Methods ********************************

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    // The base output is computed first, so the report, when present, is put in front of it and
    // does not replace it.
    final String content =
        super.licensedExecute(parameters, body, conversionContext);

    final PlatformAddonDepencencyValidationReport report =
        platformManager.getReport();
    if (report.hasDependencyIssue())
    {
      final I18NBean i18n = user.createI18n();
      return report.toHtmlString(i18n) + '\n' + content;
    }
    return content;
  }

  @Override
  protected String hook(final ProjectdocMacroContext macroContext,
      final PropertiesDocument document)
  {
    final DocumentProperty startProperty =
        document.getProperty(Headings.HEADING_NUMBER_START.getName());
    // A blank start value adds no styles, and the method returns null.
    if (!DocumentProperty.isBlankOriginal(startProperty))
    {
      // May yield a value computed from the page instead of the stored value; see
      // calcHeadingNumberStart.
      final String startValueString =
          calcHeadingNumberStart(macroContext, document, startProperty);
      try
      {
        final Integer startingLevel =
            Headings.getHeadingStartingLevel(macroContext);
        final boolean useDocumentHeadingNumber =
            macroContext.getPropertyAsBoolean(
                Headings.USE_DOCUMENT_HEADING_NUMBER, Boolean.FALSE);
        // fromString can throw NumberFormatException for a start value that is not a number, and
        // the catch below then makes the hook return null.
        final Headings.HeadingNumberStart headingNumberStart =
            Headings.HeadingNumberStart.fromString(startValueString,
                startingLevel, useDocumentHeadingNumber);

        final StringBuilder buffer = new StringBuilder(64);
        buffer.append("<style>");
        headingNumberStart.appendCss(buffer);
        buffer.append("</style>");
        return buffer.toString();
      }
      catch (final NumberFormatException e)
      {
        // an invalid start value renders no heading styles
      }
    }

    return null;
  }

  private String calcHeadingNumberStart(final ProjectdocMacroContext macroContext,
      final PropertiesDocument document,
      final DocumentProperty startProperty)
  {
    final String originalValue = startProperty.getNormalizedOriginalValue();
    // A dynamic start value is replaced by what Headings.calcChildPosition computes for the page;
    // with no page, the dynamic value itself is returned.
    if (Headings.isDynamicHeadingNumberStart(originalValue))
    {
      final Page page = document.getPage();
      if (page != null)
      {
        return Headings.calcChildPosition(macroContext, page);
      }
    }

    return originalValue;

  }

  @Override
  protected boolean isToHide(final I18NBean i18n,
      final ProjectdocMacroContext macroContext,
      final ConversionContext context, final PropertiesDocument document,
      final boolean extract, final String shortDescriptionName,
      final String propertyName, final DocumentProperty property,
      final boolean show, final boolean mandatory)
  {
    // The checks short-circuit, so the base hiding rules run only when neither the unsupplied
    // control nor a default value already hides the property.
    return property.hasControl("unsupplied")
        || hasDefaultValue(macroContext, propertyName, property)
        || super.isToHide(i18n, macroContext, context, document, extract,
            shortDescriptionName, propertyName, property, show, mandatory);
  }

  private boolean hasDefaultValue(final ProjectdocMacroContext macroContext,
      final String propertyName, final DocumentProperty property)
  {
    // Example: for a property named Status, the defaults are read from
    // projectdoc-property-default-values-Status.
    final String key = SP_DEFAULT_VALUE + propertyName;
    final List<String> defaultValues = macroContext.getPropertyAsList(key);
    // When no defaults are configured, the property is never hidden by this check.
    if (!defaultValues.isEmpty())
    {
      // A "*" entry hides the property whatever its value is.
      if (defaultValues.contains("*"))
      {
        return true;
      }

      final String propertyValue = property.getNormalizedRenderedValue();
      // Single-value properties compare the whole normalized value. Other properties are split
      // into elements and hidden if any element is a default; for example, defaults [draft] with
      // elements draft and final hide the property because draft matches.
      if (property.hasControl("is-single-value"))
      {
        if (defaultValues.contains(propertyValue))
        {
          return true;
        }
      }
      else
      {
        final String[] propertyValues = property.splitToElements(propertyValue);
        for (final String singlePropertyValue : propertyValues)
        {
          if (defaultValues.contains(singlePropertyValue))
          {
            return true;
          }
        }
      }
    }

    return false;
  }
}
