package de.cytetix.projectdoc.atlassian.confluence.tools.i18n;

import java.util.Map;

/**
 * Supports the translation of i18n resources.
 */
public interface TranslationService {
  /**
   * The prefix used to resolve short keys to long keys by prepending the
   * prefix.
   */
  String PROJECTDOC_DOCTYPE_COMMON_KEY_PREFIX =
      "projectdoc.doctype.common.";

  // ********************************* Methods ********************************

  /**
   * Creates a translation bundle for all keys specified in a comma-separated
   * string.
   * 
   * @param keys a list of comma-separated i18n keys.
   * @param locale an optional locale to use.
   * @param strict determines if all keys should be used as specified.
   * @return a map from key to translation.
   */
  Map<String, String> createBundle(final String keys, final String locale,
      final boolean strict);
}
