/*
 * Implements I18NBean by forwarding each method to the bean that the subclass returns from
 * ensure(). The delegate is fetched again on every call, so the subclass decides whether to create
 * it once or each time. I18nServiceBean and I18nUserBean create it on first use and then reuse it,
 * using a null check on their field. No state is kept here: return values, exceptions and null
 * handling all come from the delegate.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.i18n;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.Message;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Base implementation to support internationalized bean creation.
 */
public abstract class AbstractI18nBean implements I18NBean {
    // ****************************** Initializers ******************************

    /**
     * Default constructor.
     */
    protected AbstractI18nBean() {
    }

    // ********************************* Methods ********************************

    /**
     * Creates or retrieves the current bean.
     *
     * @return the bean to delegate to.
     */
    protected abstract I18NBean ensure();

    /*
     * (non-Javadoc)
     * @see com.atlassian.confluence.util.i18n.I18NBean#getText(java.lang.String)
     */
    @Override
    public String getText(final String key) {
        // ensure() runs before every delegated call; in both subclasses the first call here or in
        // any sibling method creates the delegate.
        final I18NBean i18n = ensure();
        return i18n.getText(key);
    }

    /*
     * (non-Javadoc)
     * @see com.atlassian.confluence.util.i18n.I18NBean#getText(java.lang.String,
     * java.lang.Object[])
     */
    @Override
    public String getText(final String key, final Object[] args) {
        final I18NBean i18n = ensure();
        // The args array is passed on unchanged; SerializableResponse, for instance, passes three
        // elements: the encoded URL, the status code and the encoded status message.
        return i18n.getText(key, args);
    }

    /*
     * (non-Javadoc)
     * @see com.atlassian.confluence.util.i18n.I18NBean#getText(java.lang.String,
     * java.util.List)
     */
    @Override
    public String getText(final String key, final List list) {
        final I18NBean i18n = ensure();
        // The raw List is handed over unchanged, with no copy or type check.
        return i18n.getText(key, list);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.atlassian.confluence.util.i18n.I18NBean#getText(com.atlassian.confluence
     * .util.i18n.Message)
     */
    @Override
    public String getText(final Message message) {
        final I18NBean i18n = ensure();
        return i18n.getText(message);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.atlassian.confluence.util.i18n.I18NBean#getTextStrict(java.lang.String)
     */
    @Override
    public String getTextStrict(final String i18nKey) {
        final I18NBean i18n = ensure();
        // The key goes to the delegate unchanged, so its strict lookup rules apply.
        return i18n.getTextStrict(i18nKey);
    }

    /*
     * (non-Javadoc)
     * @see com.atlassian.confluence.util.i18n.I18NBean#getResourceBundle()
     */
    @Override
    public ResourceBundle getResourceBundle() {
        final I18NBean i18n = ensure();
        // Returns the delegate's bundle, which depends on the locale that bean was created for.
        return i18n.getResourceBundle();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.atlassian.confluence.util.i18n.I18NBean#getTranslationsForPrefix(java
     * .lang.String)
     */
    @Override
    public Map<String, String> getTranslationsForPrefix(final String prefix) {
        final I18NBean i18n = ensure();
        // The map comes straight from the delegate.
        return i18n.getTranslationsForPrefix(prefix);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.atlassian.confluence.util.i18n.I18NBean#getUntransformedRawText(java
     * .lang.String)
     */
    @Override
    public String getUntransformedRawText(final String key) {
        final I18NBean i18n = ensure();
        return i18n.getUntransformedRawText(key);
    }
}
