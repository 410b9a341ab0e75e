/*
 * Names the extra parts, properties and sections, that a response can embed, and parses a
 * comma-separated request parameter into an ExpandTypes set.
 */
package de.cytetix.projectdoc.extension.webapi.rest.types;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Defines the additional information to embed in the resulting response.
 *
 */
public enum ExpandType {
    /**
     * Include all properties in the model.
     */
    PROPERTY("property"),

    /**
     * Include all sections in the model.
     */
    SECTION("section");

    private final String name;

    private ExpandType(final String name) {
        this.name = name;
    }

    /**
     * Matches the exact, case-sensitive name; null or any other text throws
     * IllegalArgumentException.
     */
    public static ExpandType from(final String name)
            throws IllegalArgumentException {
        for (final ExpandType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }

        throw new IllegalArgumentException("Unknown type '" + name
                + "'. Valid types are 'property', and 'section'.");
    }

    /**
     * Each comma-separated token must be a valid name, so one unknown token fails the whole call;
     * repeated names collapse into one set entry.
     */
    public static ExpandTypes createSet(final String input)
            throws IllegalArgumentException {
        final Set<ExpandType> types = new HashSet<ExpandType>();

        for (final String string : Utils.splitByComma(input)) {
            final ExpandType type = from(string);
            types.add(type);
        }

        final ExpandTypes set = new ExpandTypes(types);

        return set;
    }
}
