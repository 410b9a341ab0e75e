package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.macro.ResourceAware;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.CreateButtonTxService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a list of names, by default restricted to a single value of the
 * value range.
 */
public class TermMacro extends DefaultNameListMacro
    implements EditorImagePlaceholder, ResourceAware
{
  // ********************************* Fields *********************************

  /** The name of the macro. */
  public static final String MACRO_NAME = "projectdoc-term-macro";

  // ****************************** Initialization ******************************

  /**
   * Creates a new instance of this macro.
   *
   * @param core the core services required to render with this macro.
   * @param user the current user to get separator settings for example.
   * @param bootstrapManager used to load documents.
   * @param labelManager used for autocompletion on labels.
   * @param formatSettingsManager used to get the date format.
   * @param searchManager used to find dashboards and lists.
   * @param predefinedSearchBuilder used to find dashboards and lists.
   * @param doctypeService the service to access doctypes.
   * @param createButtonService the service for create buttons.
   */
  public TermMacro(final CoreMacroServices core, final ProjectdocUser user,
      final BootstrapManager bootstrapManager, final LabelManager labelManager,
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

  // ********************************* Methods ********************************

  // === Abstract Methods ===

  @Override
  protected boolean hasNames(final ProjectdocMacroContext macroContext,
      final I18NBean i18n)
  {
    // Always false, so this macro never contributes names of its own and relies only on the names
    // given by the user.
    return false;
  }

  /**
   * Left empty on purpose; together with hasNames returning false the name list stays as the
   * parameters define it.
   */
  @Override
  protected void addNames(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final List<Name> names)
  {
    // Do NOT add any names from the macro.
  }

  // ********************** Implementation of Confluence Interfaces ***********

  // === Macro ===

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  // === ResourceAware ===

  @Override
  public String getResourcePath()
  {
    return "";
  }

  @Override
  public void setResourcePath(final String s)
  {
    // Ignore.
  }

  // === EditorImagePlaceholder ===

  public ImagePlaceholder getImagePlaceholder(final Map<String, String> params,
      final ConversionContext context)
  {
    String text = params.get("names");
    boolean isDefault = false;
    // An empty or missing names parameter shows the localized term macro label and marks the
    // placeholder as default.
    if (StringUtils.isEmpty(text))
    {
      isDefault = true;
      final I18NBean i18n = user.createI18n();
      text = i18n.getText(
          "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-term-macro.label");
    }

    final String doctype = params.get("doctype");

    return calculateImagePlaceholder(text, isDefault, doctype, context,
        MACRO_NAME);
  }

  // Abstract Methods ===

  @Override
  protected String getRestrictToValueRangeDefault()
  {
    // These defaults differ from the base list macro: a term is restricted to the value range, to
    // a single value, and rendered as a comma list unless a parameter overrides this.
    return "true";
  }

  @Override
  protected String getRestrictToOneValueDefault()
  {
    return "true";
  }

  @Override
  protected String getCommaListDefault()
  {
    return "true";
  }

  @Override
  protected String getMacroName()
  {
    return MACRO_NAME;
  }
}
