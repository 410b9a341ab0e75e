package de.cytetix.projectdoc.atlassian.confluence.tools.i18n;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;

import java.util.Locale;

/**
 * Supports internationalization mechanisms in Confluence.
 */
public interface I18nService {
    /**
     * Gives callers access to the bootstrap manager the service was created with.
     */
    BootstrapManager getBootstrapManager();

    /**
     * @return the settingsManager
     */
    SettingsManager getSettingsManager();

    /**
     * @return the i18nBeanFactory
     */
    I18NBeanFactory getI18nBeanFactory();

    /**
     * @return the current locale used to render the user interface.
     */
    Locale getLocale();

    /**
     * Creates i18n support for the currently logged in user.
     *
     * @return the i18n support matching the locale of the user.
     */
    I18NBean createI18n();

    /**
     * Creates i18n support for a given locale.
     *
     * @param locale Locale for whom to get the I18NBean
     * @return an I18n object bound to the given locale
     */
    I18NBean createI18n(Locale locale);

    /**
     * Returns a formatter for dates and times as configured in Confluence.
     */
    DateFormatter getDateFormatter();
}
