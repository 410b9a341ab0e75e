/*
 * Prepares strategic theme blueprints by handling the two duration properties, from and to, before
 * the subdocument provider does its own work. A blank duration value is replaced with a
 * transclusion macro that shows the matching duration of the parent document. A filled value is
 * kept, and its key is added to a comma-separated list that marks it for a date picker.
 */
package de.cytetix.projectdoc.okrs.blueprints;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocSubdocumentContextProvider;

import org.apache.commons.lang3.StringUtils;

public class StrategicThemeContextProvider
    extends ProjectDocSubdocumentContextProvider {

  private static final String DATE_PICKER_KEY =
      "projectdoc-adjustVarValues-toDatePicker";

  private static final String PROPERTY_KEY_FROM =
      "projectdoc.strategic-theme.duration.from";
  private static final String PROPERTY_KEY_TO =
      "projectdoc.strategic-theme.duration.to";

  /**
   * Placeholders in MACRO are replaced pairwise: the first takes the localized parent property
   * name, the second the localized referred duration name.
   */
  private static final String[] REPLACEMENT_KEYS =
      new String[] { "${PROP}", "${REF}" };

  private static final String MACRO =
      "<ac:structured-macro ac:name=\"projectdoc-transclusion-property-display-ref\">\n"
          + "                  <ac:parameter ac:name=\"property-name\">${PROP}</ac:parameter>\n"
          + "                  <ac:parameter ac:name=\"referred-property-name\">${REF}</ac:parameter>\n"
          + "                </ac:structured-macro>";

  public StrategicThemeContextProvider(final ContextProviderSupportService support) {
    super(support);
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext) {
    final I18NBean i18n = support.getI18nService().createI18n();

    // From is handled before to, so when both are set the picker list ends with the from key
    // followed by the to key.
    handleCyclePeriodProperty(blueprintContext, i18n, PROPERTY_KEY_FROM,
        "projectdoc.doctype.common.duration.from");
    handleCyclePeriodProperty(blueprintContext, i18n, PROPERTY_KEY_TO,
        "projectdoc.doctype.common.duration.to");

    return super.updateBlueprintContext(blueprintContext);
  }

  private void handleCyclePeriodProperty(final BlueprintContext blueprintContext,
      final I18NBean i18n, final String paramKey, final String key) {
    final String paramValue = getAsString(blueprintContext, paramKey);
    if (StringUtils.isBlank(paramValue)) {
      final String propertyName = i18n.getText("projectdoc.doctype.common.parent");
      final String refName = i18n.getText(key);
      final String macro = StringUtils.replaceEach(MACRO, REPLACEMENT_KEYS,
          new String[] { propertyName, refName });
      blueprintContext.put(paramKey, macro);
    } else {
      // Extends any list already in the context and replaces a blank one; for example, an existing
      // value x becomes x,projectdoc.strategic-theme.duration.from.
      String pickerValue = getAsString(blueprintContext, DATE_PICKER_KEY);
      if (StringUtils.isBlank(pickerValue)) {
        pickerValue = paramKey;
      } else {
        pickerValue = pickerValue + ',' + paramKey;
      }

      blueprintContext.put(DATE_PICKER_KEY, pickerValue);
    }
  }

  /**
   * An absent key gives null and a non-String value gives its toString form, so callers can test
   * any value with isBlank.
   */
  private static String getAsString(final BlueprintContext blueprintContext,
      final String paramKey) {
    final Object value = blueprintContext.get(paramKey);
    if (value instanceof String) {
      return (String) value;
    }

    if (value == null) {
      return null;
    }

    return value.toString();
  }
}
