/* Stand-in for Confluence's I18NBean (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.i18n;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The texts of the i18n bundles for one locale. A key found in no bundle
 * answers as the key.
 */
public interface I18NBean
{
  String getText(String key);

  /**
   * Returns the text with its {@link java.text.MessageFormat} arguments filled
   * in.
   */
  String getText(String key, Object[] args);

  String getText(String key, List list);

  String getText(Message message);

  /**
   * Returns the text, or {@code null} if no bundle has the key.
   */
  String getTextStrict(String key);

  /**
   * Returns the text as the bundle holds it, without filling in arguments.
   */
  String getUntransformedRawText(String key);

  /**
   * Returns the texts of all keys that start with the prefix, by key.
   */
  Map<String, String> getTranslationsForPrefix(String prefix);

  /**
   * Returns one bundle of all texts, with the locale of this bean.
   */
  ResourceBundle getResourceBundle();
}
