package de.cytetix.projectdoc.atlassian.confluence.tools.i18n;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

/**
 * Describes a normalized key for an i18n value. If a value is suffixed with a
 * known character then that character is required to be a suffix to the i18n
 * key.
 */
public final class NormalizedKey {
  // ****************************** Properties ********************************

  private final String key;

  /**
   * The single trailing character split off the key, or null when the key is used as it is.
   */
  private final String keyEncoding;

  // ****************************** Initializers ******************************

  private NormalizedKey(final String key, final String keyEncoding) {
    this.key = key;
    this.keyEncoding = keyEncoding;
  }

  // ********************************* Methods ********************************

  /**
   * Parses the string.
   * 
   * @param strict {@code true} if the key should be used as is, {@code false}
   *     if the properties need to be normalized.
   * @param key the key to analyze.
   * @return the parsed normalized key.
   */
  public static NormalizedKey fromString(final String key, 
      final boolean strict) {
    // A key without a dot is treated as short and gets the common doctype prefix; for example,
    // "name" becomes "projectdoc.doctype.common.name".
    final String normalizedKey = !strict && key.indexOf('.') == -1
        ? TranslationService.PROJECTDOC_DOCTYPE_COMMON_KEY_PREFIX + key
        : key;

    if (!strict) {
      // The length check uses the raw key, so a one-character key is never split even if the
      // prefixed key would qualify.
      final int length = key.length();
      if (length > 1 && PropertyName.isNormalizedOrTextProperty(normalizedKey)) {
        // Splits off exactly the last character. For example, "projectdoc.doctype.common.name:"
        // gives the key "projectdoc.doctype.common.name" and the suffix ":".
        final int splitIndex = normalizedKey.length() - 1;
        final String keyPart = normalizedKey.substring(0, splitIndex);
        final String encoding = normalizedKey.substring(splitIndex);
        return new NormalizedKey(keyPart, encoding);
      }
    }

    return new NormalizedKey(normalizedKey, null);
  }

  public String getKey() {
    return key;
  }

  public String getKeyEncoding() {
    return keyEncoding;
  }

  /**
   * Creates the i18n key.
   * 
   * @param plainText the plain text retrieved by the bundle.
   * @return the key enriched by the encoding in case the token ended.
   */
  public String createKey(final String plainText) {
    // Without a suffix, the translated text is returned unchanged.
    if (keyEncoding == null) {
      return plainText;
    }

    return plainText + keyEncoding;
  }

  // ------------------------- Standard interface --------------------------

  @Override
  public String toString() {
    return "NormalizedKey{" +
        "key='" + key + '\'' +
        ", keyEncoding='" + keyEncoding + '\'' +
        '}';
  }
}
