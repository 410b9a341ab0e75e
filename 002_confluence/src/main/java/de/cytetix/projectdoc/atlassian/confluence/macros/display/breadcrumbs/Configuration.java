/*
 * Reads the breadcrumb macro parameters once, applying defaults, and keeps them together with the
 * user's locale and message bundle, the space console and the base rendering context. The renderer
 * and the trail traversal read all their settings from this one object. The first and last counts
 * are clamped to at least 1. Blank label or tooltip templates are replaced by defaults built from
 * localized property names, so the template getters never return a blank template.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display.breadcrumbs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class Configuration
{
  // ******************************** Constants **********************************

  private static final String PARAM_SECTION_ID = "breadcrumb-section-id";

  private static final String PARAM_ID = "breadcrumbs-id";

  private static final String PARAM_LABEL_TEMPLATE = "label-template";

  private static final String PARAM_TOOLTIP_TEMPLATE = "tooltip-template";

  /**
   * Parsed with a default of false and exposed through isRenderSelf.
   */
  private static final String PARAM_RENDER_SELF = "render-self";

  private static final String PARAM_FIRST_COUNT = "first-count";

  private static final String PARAM_LAST_COUNT = "last-count";

  // ********************************* Fields ************************************

  private final SpaceAdminConsole console;

  private final String sectionId;

  private final String id;

  private final boolean renderSelf;

  private final int firstCount;

  private final int lastCount;

  private final Locale locale;

  private final I18NBean i18n;

  private final String labelTemplate;

  private final String tooltipTemplate;

  private final ConversionContext baseContext;

  // ****************************** Initializer **********************************

  Configuration(ProjectdocUser user, final SpaceAdminConsole console,
      final Map<String, String> parameters, final ConversionContext baseContext)
  {
    this.console = console;
    this.sectionId =
        MacroUtils.getParameter(parameters, PARAM_SECTION_ID,
            "breadcrumb-section");
    this.id = MacroUtils.getParameter(parameters, PARAM_ID, "breadcrumbs");
    this.renderSelf =
        MacroUtils.getParameterAsBoolean(parameters, PARAM_RENDER_SELF, "false");
    // Math.max clamps both counts to at least 1: a value of "0" or "-3" becomes 1, and an absent
    // parameter also gives 1.
    this.firstCount =
        Math.max(MacroUtils.getParameterAsInteger(parameters,
            PARAM_FIRST_COUNT, Integer.valueOf(1)), 1);
    this.lastCount =
        Math.max(MacroUtils.getParameterAsInteger(parameters, PARAM_LAST_COUNT,
            Integer.valueOf(1)), 1);
    // The locale must be fetched before the bundle is created for it, and both template defaults
    // are computed after that because they read localized names from the bundle.
    this.locale = user.fetchLocale();
    this.i18n = user.createI18n(locale);
    this.labelTemplate = calcLabelTemplate(parameters, i18n);
    this.tooltipTemplate = calcTooltipTemplate(parameters, i18n);
    this.baseContext = baseContext;
  }

  // ******************************** Methods ************************************

  SpaceAdminConsole getConsole()
  {
    return console;
  }

  String getSectionId()
  {
    return sectionId;
  }

  String getId()
  {
    return id;
  }

  Locale getLocale()
  {
    return locale;
  }

  I18NBean getI18n()
  {
    return i18n;
  }

  String getLabelTemplate()
  {
    return labelTemplate;
  }

  String getTooltipTemplate()
  {
    return tooltipTemplate;
  }

  ConversionContext getBaseContext()
  {
    return baseContext;
  }

  boolean isRenderSelf()
  {
    return renderSelf;
  }

  public int getFirstCount()
  {
    return firstCount;
  }

  public int getLastCount()
  {
    return lastCount;
  }

  private static String calcLabelTemplate(final Map<String, String> parameters,
      final I18NBean i18n)
  {
    String template = MacroUtils.getParameter(parameters, PARAM_LABEL_TEMPLATE, null);
    if (StringUtils.isBlank(template))
    {
      // The default label references the localized name property in $[...] form; if the localized
      // text were "Name", the template would be "$[Name]".
      final String nameName = i18n.getText("projectdoc.doctype.common.name");
      template = "$[" + nameName + "]";
    }
    return template;
  }

  private static String calcTooltipTemplate(
      final Map<String, String> parameters, final I18NBean i18n)
  {
    String template = MacroUtils.getParameter(parameters, PARAM_TOOLTIP_TEMPLATE, null);
    if (StringUtils.isBlank(template))
    {
      final String shortDescription =
          i18n.getText("projectdoc.doctype.common.shortDescription");
      // The tooltip default uses the ${...} form instead of $[...]; for a localized text "Short
      // Description" it becomes "${Short Description}".
      template = "${" + shortDescription + "}";
    }
    return template;
  }

  /**
   * Used by the renderer for the ellipsis label and as a fallback when a breadcrumb has no display
   * title.
   */
  String getText(final String key)
  {
    return i18n.getText(key);
  }
}
