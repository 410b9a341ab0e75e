package de.cytetix.projectdoc.extension.infosys.autoconvert.url;

import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;

import org.apache.commons.lang3.StringUtils;

/**
 * Encapsulates the parsed data of the URL to be matched to an information
 * system.
 */
public class UrlDescriptor {
    // ********************************** Fields *********************************

    /**
     * The information system associated with this URL.
     */
    private final InformationSystem system;

    /**
     * The absolute URL to be matched.
     */
    private final String url;

    /**
     * The base URL of the information system.
     */
    private final String baseUrl;

    /**
     * The label for the URL derived from the document referenced by the URL.
     */
    private final String label;

    // **************************** Initialization *******************************

    /**
     * Default constructor.
     * 
     * @param system the information system associated with this URL.
     * @param url the absolute URL to be matched.
     * @param baseUrl the base URL of the information system.
     * @param label the label for the URL derived from the document referenced
     *            by the URL.
     */
    public UrlDescriptor(final InformationSystem system, final String url,
            final String baseUrl, final String label) {
        this.system = system;
        this.url = url;
        this.baseUrl = baseUrl;
        this.label = label;
    }

    // ********************************** Methods ********************************

    public String getSystemId() {
        // Without a system the descriptor reports the ID "generic", letting a matcher registered
        // under that key handle it.
        if (system != null) {
            return system.getId();
        }
        return "generic";
    }

    public String getSystemType() {
        if (system != null) {
            return system.getType();
        }
        // Without a system there is no type, so the type lookup in findMatcher cannot succeed.
        return null;
    }

    public String getUrl() {
        return url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUrlSuffix() {
        if (StringUtils.isNotBlank(baseUrl)) {
            return url.substring(baseUrl.length());
        }

        return url;
    }

    /**
     * The label might be derived from the document meta data referenced by the
     * URL.
     * 
     * @return the label to be used as the link body.
     */
    public String getLabel() {
        // May be null when no document title could be derived.
        return label;
    }
}
