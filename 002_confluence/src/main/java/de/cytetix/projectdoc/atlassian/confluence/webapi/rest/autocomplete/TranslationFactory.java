/*
 * Builds TranslationBundle instances from an I18NBean and first decides which property name the
 * bundle carries. A blank or missing property name is replaced by the localized common name before
 * TranslationBundle.create runs. The static create method is a shortcut that builds a throwaway
 * factory for a single bundle.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete;

import com.atlassian.confluence.util.i18n.I18NBean;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates translation bundles for a given property name.
 */
public final class TranslationFactory
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  // --- members --------------------------------------------------------------

  private final I18NBean i18n;

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  public TranslationFactory(I18NBean i18n)
  {
    this.i18n = i18n;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  public static TranslationBundle create(I18NBean i18n, String propertyName)
  {
    // A new factory is built on every call, so nothing is shared between calls; the instance form
    // suits repeated use with the same I18NBean.
    final TranslationFactory factory = new TranslationFactory(i18n);
    final TranslationBundle translations = factory
        .createTranslations(propertyName);
    return translations;
  }

  public TranslationBundle createTranslations(String propertyName)
  {
    // The name is resolved before the bundle is built, so TranslationBundle never sees a blank
    // property name from this path.
    final String uniquePropertyName = createUniquePropertyName(propertyName, i18n);
    final TranslationBundle translations = TranslationBundle.create(i18n, uniquePropertyName);
    return translations;
  }

  // Falls back to the localized name property if none is given.
  private static String createUniquePropertyName(final String propertyName,
      final I18NBean i18n)
  {
    // isNotBlank treats null, "" and whitespace-only input such as "  " as blank. In those cases
    // the fallback lookup uses the same key as the bundle's nameName, so getPropertyName and
    // getNameName return the same text.
    if (StringUtils.isNotBlank(propertyName))
    {
      return propertyName;
    }
    else
    {
      return i18n.getText("projectdoc.doctype.common.name");
    }
  }
}
