/*
 * Holds one projectdoc property as final fields set only by the constructor and exposed only
 * through getters: the key, the value, a controls string, a flag for verbatim values, and the
 * locator that says where the property goes.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

/**
 * A property of a projectdoc document page.
 */
public class Property {
    /**
     * Gives the placement of this property relative to a reference property in a properties table.
     */
    private final PropertyLocator locator;
    private final String key;
    private final String value;
    private final String controls;
    private final boolean valueIsVerbatim;

    public Property(final PropertyLocator locator, final String key, final String value,
                    final String controls, final boolean valueIsVerbatim) {
        this.locator = locator;
        this.key = key;
        this.value = value;
        this.controls = controls;
        this.valueIsVerbatim = valueIsVerbatim;
    }

    public PropertyLocator getLocator() {
        return locator;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getControls() {
        return controls;
    }

    public boolean isValueIsVerbatim() {
        return valueIsVerbatim;
    }
}
