/* Stand-in for SAL's I18nResolver (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.message;

import com.atlassian.confluence.util.i18n.I18NBeanFactory;

import java.io.Serializable;

/**
 * Answers texts from the host's i18n bundles (those of {@link I18NBeanFactory}) in the locale of
 * the current user; a key found in no bundle answers as the key.
 */
public class I18nResolver
{
  private final I18NBeanFactory i18nBeanFactory;

  public I18nResolver(final I18NBeanFactory i18nBeanFactory)
  {
    this.i18nBeanFactory = i18nBeanFactory;
  }

  public String getText(final String key)
  {
    return i18nBeanFactory.getI18NBean().getText(key);
  }

  public String getText(final String key, final Serializable... arguments)
  {
    return i18nBeanFactory.getI18NBean().getText(key, arguments);
  }
}
