package de.cytetix.projectdoc.atlassian.confluence.tools.i18n;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.util.Locale;

/**
 * Creates internationalized beans based on Atlassian Confluence beans.
 */
public class ConfluenceI18nService implements I18nService {
    // ****************************** Properties ********************************

    private final BootstrapManager bootstrapManager;

    /**
     * Stored only so that getSettingsManager can return it; it is not used for locale resolution.
     */
    private final SettingsManager settingsManager;

    /**
     * May be null; getLocale then falls back to the JVM default locale, but getDateFormatter still
     * passes it on.
     */
    private final LocaleManager localeManager;

    /**
     * Creates the beans for createI18n; it is not checked for null, so a missing factory fails on
     * first use.
     */
    private final I18NBeanFactory i18nBeanFactory;

    /**
     * Provides formatters for time and dates used in Confluence.
     */
    private final FormatSettingsManager formatSettingsManager;

    /**
     * Used only for the default time zone in getDateFormatter; it is not checked for null.
     */
    private final TimeZoneManager timeZoneManager;

    // ****************************** Initializers ******************************

    /**
     * Initialize this instance with all dependencies.
     * 
     * @param bootstrapManager the manager that provides access to bootstrap
     *            properties.
     * @param settingsManager used to provide access to Confluence settings.
     * @param localeManager used to provide access to Confluence locales.
     * @param i18nBeanFactory the factory to create
     *            {@link com.atlassian.confluence.util.i18n.I18NBean} beans.
     * @param formatSettingsManager used to provide access to formatSettings in
     *            Confluence.
     */
    public ConfluenceI18nService(final BootstrapManager bootstrapManager,
                                 final SettingsManager settingsManager,
                                 final LocaleManager localeManager,
                                 final I18NBeanFactory i18nBeanFactory,
                                 final FormatSettingsManager formatSettingsManager,
                                 final TimeZoneManager timeZoneManager) {
        this.bootstrapManager = bootstrapManager;
        this.settingsManager = settingsManager;
        this.localeManager = localeManager;
        this.i18nBeanFactory = i18nBeanFactory;
        this.formatSettingsManager = formatSettingsManager;
        this.timeZoneManager = timeZoneManager;
    }

    // ********************************* Methods ********************************

    @Override
    public SettingsManager getSettingsManager() {
        return settingsManager;
    }

    /**
     * @return the i18nBeanFactory
     */
    @Override
    public I18NBeanFactory getI18nBeanFactory() {
        return i18nBeanFactory;
    }

    /**
     * Returns the manager passed to the constructor.
     */
    @Override
    public BootstrapManager getBootstrapManager() {
        return bootstrapManager;
    }

    /**
     * Uses the site default locale, not a user preference, despite the interface's wording about
     * the logged-in user.
     */
    @Override
    public I18NBean createI18n() {
        final Locale locale = getLocale();
        return createI18n(locale);
    }

    /**
     * Bean creation is delegated entirely to the Confluence factory; the result is not cached
     * here.
     */
    @Override
    public I18NBean createI18n(final Locale locale) {
        final I18NBean i18n = i18nBeanFactory.getI18NBean(locale);
        return i18n;
    }

    /**
     * The null check lets the service run without a LocaleManager, using the JVM default locale
     * instead.
     */
    @Override
    public Locale getLocale() {
        final Locale locale =
                localeManager != null ? localeManager.getSiteDefaultLocale() : Locale.getDefault();
        return locale;
    }

    /**
     * A new formatter is built on every call, using the site default time zone and the current
     * format settings.
     */
    @Override
    public DateFormatter getDateFormatter() {
        return new DateFormatter(timeZoneManager.getDefaultTimeZone(), formatSettingsManager, localeManager);
    }

}
