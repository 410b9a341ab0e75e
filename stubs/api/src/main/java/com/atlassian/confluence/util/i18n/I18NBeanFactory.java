/* Stand-in for Confluence's I18NBeanFactory (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.i18n;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Makes the i18n beans for a locale from the bundles the host adds (the
 * parts' i18n bundles, by base name, from the class path). A key is looked up
 * in the bundles in the order they were added.
 */
public class I18NBeanFactory
{
  // ********************************* Fields *********************************

  private final LocaleManager localeManager;

  private final List<String> baseNames = new ArrayList<>();

  // ****************************** Initializers ******************************

  public I18NBeanFactory(final LocaleManager localeManager)
  {
    this.localeManager = localeManager;
  }

  // ********************************* Methods ********************************

  /**
   * Adds the bundle of the base name, such as {@code i18n/messages}.
   */
  public synchronized void addBundle(final String baseName)
  {
    baseNames.add(baseName);
  }

  /**
   * Returns the bean for the locale of the current user.
   */
  public I18NBean getI18NBean()
  {
    return getI18NBean(localeManager.getLocale(AuthenticatedUserThreadLocal.get()));
  }

  /**
   * Returns the bean with the texts of all added bundles for the locale.
   */
  public synchronized I18NBean getI18NBean(final Locale locale)
  {
    final Map<String, String> texts = new LinkedHashMap<>();
    final ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
        ? Thread.currentThread().getContextClassLoader()
        : I18NBeanFactory.class.getClassLoader();
    for (final String baseName : baseNames)
    {
      try
      {
        final ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale,
            loader, ResourceBundle.Control
                .getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
        for (final String key : Collections.list(bundle.getKeys()))
        {
          texts.putIfAbsent(key, bundle.getString(key));
        }
      }
      catch (final MissingResourceException e)
      {
        // a part without a bundle for the base name adds no texts
      }
    }
    return new Bean(locale, texts);
  }

  // ****************************** Inner Classes *****************************

  private static final class Bean implements I18NBean
  {
    private final Locale locale;

    private final Map<String, String> texts;

    private Bean(final Locale locale, final Map<String, String> texts)
    {
      this.locale = locale;
      this.texts = texts;
    }

    @Override
    public String getText(final String key)
    {
      final String text = texts.get(key);
      return text != null ? text : key;
    }

    @Override
    public String getText(final String key, final Object[] args)
    {
      final String text = texts.get(key);
      return text != null ? new MessageFormat(text, locale).format(args) : key;
    }

    @Override
    public String getText(final String key, final List list)
    {
      return getText(key, list.toArray());
    }

    @Override
    public String getText(final Message message)
    {
      return getText(message.getKey(), message.getArguments());
    }

    @Override
    public String getTextStrict(final String key)
    {
      return texts.get(key);
    }

    @Override
    public String getUntransformedRawText(final String key)
    {
      return getText(key);
    }

    @Override
    public Map<String, String> getTranslationsForPrefix(final String prefix)
    {
      final Map<String, String> translations = new LinkedHashMap<>();
      for (final Map.Entry<String, String> entry : texts.entrySet())
      {
        if (entry.getKey().startsWith(prefix))
        {
          translations.put(entry.getKey(), entry.getValue());
        }
      }
      return translations;
    }

    @Override
    public ResourceBundle getResourceBundle()
    {
      return new ResourceBundle()
      {
        @Override
        protected Object handleGetObject(final String key)
        {
          return texts.get(key);
        }

        @Override
        public Enumeration<String> getKeys()
        {
          return Collections.enumeration(texts.keySet());
        }

        @Override
        public Locale getLocale()
        {
          return locale;
        }
      };
    }
  }
}
