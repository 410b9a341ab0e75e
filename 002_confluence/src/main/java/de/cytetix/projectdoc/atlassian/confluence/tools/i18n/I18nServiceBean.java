package de.cytetix.projectdoc.atlassian.confluence.tools.i18n;

import com.atlassian.confluence.util.i18n.I18NBean;

import org.apache.commons.lang3.Validate;

/**
 * Creates its I18NBean from the service on first use and keeps it for the life of this instance,
 * so later locale changes are not picked up.
 */
public class I18nServiceBean extends AbstractI18nBean {
    // ****************************** Properties ********************************

    /**
     * The service to create the bean.
     */
    private final I18nService service;

    /**
     * The bean to delegate calls to.
     */
    private I18NBean i18n;

    // ****************************** Initializers ******************************

    /**
     * Initializes this instance with a service to create the objects based on a
     * locale.
     * 
     * @param service the service to create internationalized messages.
     * 
     * @throws NullPointerException if {@code service == null}.
     */
    public I18nServiceBean(final I18nService service)
            throws NullPointerException {
        // Fails immediately with a NullPointerException rather than later on the first text
        // lookup.
        this.service = Validate.notNull(service);
    }

    // ********************************* Methods ********************************

    /*
     * (non-Javadoc)
     * @see
     * de.cytetix.projectdoc.atlassian.confluence.tools.i18n.AbstractI18nBean
     * #ensure()
     */
    @Override
    protected I18NBean ensure() {
        // Lazy and not synchronized: concurrent first calls may each create a bean, and the last
        // one assigned wins.
        if (i18n != null) {
            return i18n;
        }

        i18n = service.createI18n();
        return i18n;
    }
}
