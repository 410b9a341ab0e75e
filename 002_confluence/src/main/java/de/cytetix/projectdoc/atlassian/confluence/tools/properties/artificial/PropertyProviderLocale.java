/*
 * Works out which locale a document uses, along with a localization bean for that locale, and
 * records the locale as artificial properties. create looks for a property under the literal key
 * "projectdoc.doctype.common.locale". If its normalized original value is not blank, that value is
 * parsed as a language tag and a bean is built for it. Otherwise the service's default bean and
 * locale are used. The private constructor means instances come only from create, and
 * provideLocale then writes out the chosen locale.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

final class PropertyProviderLocale
{

  // **************************** Attribute ***********************************

  private final I18NBean i18n;

  /**
   * The locale picked by create; provideLocale writes its toString form.
   */
  private final Locale locale;

  // ****************************** Initialization **************************

  private PropertyProviderLocale(final I18NBean i18n, final Locale locale)
  {
    this.i18n = i18n;
    this.locale = locale;
  }

  // **************************** Getter **************************************

  public I18NBean getI18n()
  {
    return i18n;
  }

  public Locale getLocale()
  {
    return locale;
  }

  // ************************* Factory ****************************************

  public static PropertyProviderLocale create(final I18nService i18nService,
      final ProjectdocDocument document)
  {
    final DocumentProperty property =
        document.getProperty("projectdoc.doctype.common.locale");
    if (property != null)
    {
      final String localeString = property.getNormalizedOriginalValue();
      if (StringUtils.isNotBlank(localeString))
      {
        // A tag such as "de-CH" gives language de and country CH; forLanguageTag does not throw on
        // ill-formed input but stops parsing at the first ill-formed subtag.
        final Locale locale = Locale.forLanguageTag(localeString);
        final I18NBean i18n = i18nService.createI18n(locale);
        return new PropertyProviderLocale(i18n, locale);
      }
    }

    // Reached when the property is missing or its normalized original value is blank.
    final I18NBean i18n = i18nService.createI18n();
    final Locale locale = i18nService.getLocale();
    return new PropertyProviderLocale(i18n, locale);
  }

  // ********************************* Methods ********************************

  void provideLocale(final ProjectdocDocument document)
  {
    final DocumentProperty property =
        document.getProperty("projectdoc.doctype.common.locale");
    if (property == null)
    {
      // The value goes in twice: under the localized name for display, and under the literal key
      // that both lookups use, so a later call finds it and adds nothing. For a locale from the
      // tag "de-CH", toString gives "de_CH".
      final String localeName =
          i18n.getText("projectdoc.doctype.common.locale");
      final String localeValue = locale.toString();

      document.putPlainArtificial(localeName, localeValue);
      document.putPlainArtificial("projectdoc.doctype.common.locale",
          localeValue);
    }
  }
}
