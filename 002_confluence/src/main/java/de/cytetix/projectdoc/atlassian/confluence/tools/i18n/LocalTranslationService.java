/*
 * Builds a map from each comma-separated key to its translation, looked up through an I18NBean for
 * the user in an optional locale. Each key is first normalized by NormalizedKey. Any suffix that
 * step splits off is appended to the translated text.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.i18n;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

public class LocalTranslationService implements TranslationService {
  // ****************************** Properties ********************************

  private final ProjectdocUser user;

  // ****************************** Initializers ******************************

  public LocalTranslationService(final ProjectdocUser user) {
    this.user = user;
  }

  // ********************************* Methods ********************************

  @Override
  public Map<String, String> createBundle(final String keys,
                                          final String locale,
                                          final boolean strict) {
    // LinkedHashMap keeps the input order; a repeated key overwrites the earlier value but keeps
    // its first position.
    final Map<String, String> bundle = new LinkedHashMap<String, String>();

    final I18NBean i18n = createI18n(locale);

    for (final String key : Utils.splitByComma(keys)) {
      final NormalizedKey normalizedKey = NormalizedKey.fromString(key, strict);
      final String plainText = i18n.getText(normalizedKey.getKey());
      final String text = normalizedKey.createKey(plainText);
      // Stored under the original key, for example a non-strict "name" is looked up as
      // "projectdoc.doctype.common.name" but stored as "name".
      bundle.put(key, text);
    }

    return bundle;
  }

  private I18NBean createI18n(final String locale) {
    // A null or empty locale falls back to the user's own locale.
    if (StringUtils.isEmpty(locale)) {
      return user.createI18n();
    }

    // Accepts forms such as "de" or "en_US"; a malformed string throws IllegalArgumentException.
    final Locale localeInstance = LocaleUtils.toLocale(locale);
    return user.createI18n(localeInstance);
  }
}
