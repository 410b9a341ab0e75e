package de.cytetix.projectdoc.atlassian.confluence.tools.i18n;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import org.apache.commons.lang3.Validate;

/**
 * Creates its I18NBean from the user on first use and keeps it, so the locale is fixed at that
 * point.
 */
public class I18nUserBean extends AbstractI18nBean {
    // ****************************** Properties ********************************

    /**
     * The user to create the bean.
     */
    private final ProjectdocUser user;

    /**
     * The bean to delegate calls to.
     */
    private I18NBean i18n;

    // ****************************** Initializers ******************************

    /**
     * Initializes this instance with a user to create the internationalization
     * support for.
     * 
     * @param user the user to create the message texts for.
     * 
     * @throws NullPointerException if {@code user == null}.
     */
    public I18nUserBean(final ProjectdocUser user) throws NullPointerException {
        // Fails immediately with a NullPointerException rather than on the first lookup.
        this.user = Validate.notNull(user);
    }

    // ********************************* Methods ********************************

    @Override
    protected I18NBean ensure() {
        // Lazy and not synchronized, so concurrent first calls may each create a bean.
        if (i18n != null) {
            return i18n;
        }

        i18n = user.createI18n();
        return i18n;
    }
}
