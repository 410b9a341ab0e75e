/*
 * Collects the localized display names of the common document properties (page id, space key,
 * title, doctype, name) into an immutable value, together with one caller-supplied property name.
 * Instances come only from the package-private create method. That method looks up each of the
 * five common names through the I18NBean but stores the property name exactly as passed.
 * TranslationFactory is the public entry point, and it settles the property name before calling
 * create. The finished bundle hands out the names one by one, as a select list with extra names
 * appended, or as a Query.Translations pair.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Localized names of the common document properties.
 */
public final class TranslationBundle
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final String pageIdName;

  private final String spaceKeyName;

  private final String titleName;

  private final String doctypeName;

  private final String nameName;

  /**
   * Unlike the other five names, this one is not looked up here; it holds whatever string create
   * received.
   */
  private final String propertyName;

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  private TranslationBundle(String pageIdName, String spaceKeyName,
      String titleName, String doctypeName, String nameName,
      String propertyName)
  {
    this.pageIdName = pageIdName;
    this.spaceKeyName = spaceKeyName;
    this.titleName = titleName;
    this.doctypeName = doctypeName;
    this.nameName = nameName;
    this.propertyName = propertyName;
  }

  /**
   * Each call does five separate I18NBean lookups, so a bundle reflects the locale of the I18NBean
   * passed in at that moment.
   */
  static TranslationBundle create(I18NBean i18n, String propertyName)
  {
    final String pageIdName = i18n.getText("projectdoc.doctype.common.pageId");
    final String spaceKeyName = i18n
        .getText("projectdoc.doctype.common.spaceKey");
    final String titleName = i18n.getText("projectdoc.doctype.common.title");
    final String doctypeName = i18n.getText("projectdoc.doctype.common.doctype");
    final String nameName = i18n.getText("projectdoc.doctype.common.name");

    final TranslationBundle translations = new TranslationBundle(pageIdName,
        spaceKeyName, titleName, doctypeName, nameName, propertyName);
    return translations;
  }

  // ****************************** Inner Classes *****************************

  // ****************************** Inherited Methods *************************

  // **************************** Abstract Methods ****************************

  // ********************************* Methods ********************************

  public List<String> getSilentSelect(final String... additionalNames)
  {
    final List<String> list = new ArrayList<String>(additionalNames.length + 6);
    // The fixed names always come first, in this order: page id, space key, title, doctype, name.
    Collections.addAll(list, new String[] { pageIdName, spaceKeyName, titleName,
        doctypeName, nameName });
    // Extra names are appended in call order, and duplicates are not removed. For example,
    // getSilentSelect("Status") gives six entries: the five common names, then "Status". A call
    // with no arguments gives just the five.
    for (final String additionalName : additionalNames)
    {
      list.add(additionalName);
    }
    return list;
  }

  // --- get&set --------------------------------------------------------------

  public String getPageIdName()
  {
    return pageIdName;
  }

  public String getSpaceKeyName()
  {
    return spaceKeyName;
  }

  public String getTitleName()
  {
    return titleName;
  }

  public String getDoctypeName()
  {
    return doctypeName;
  }

  public String getNameName()
  {
    return nameName;
  }

  public String getPropertyName()
  {
    return propertyName;
  }

  /**
   * Only the doctype name and the property name go into Query.Translations; the page id, space
   * key, title and name entries are not passed on.
   */
  public Query.Translations toTranslations()
  {
    return new Query.Translations(doctypeName, propertyName);
  }

  // --- to String/HashCode/Equals --------------------------------------------
}
