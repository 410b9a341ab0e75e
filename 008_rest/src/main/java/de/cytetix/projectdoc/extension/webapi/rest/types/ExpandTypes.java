/*
 * Holds the chosen ExpandType values for a request; expand tests one type, expandsAny is true once
 * any argument is in the set, and EMPTY expands nothing.
 */
package de.cytetix.projectdoc.extension.webapi.rest.types;

import java.util.HashSet;
import java.util.Set;

public class ExpandTypes {
    public static final ExpandTypes EMPTY = new ExpandTypes(new HashSet<>());

    private final Set<ExpandType> types;

    public ExpandTypes(final Set<ExpandType> types) {
        this.types = types;
    }

    public boolean expand(final ExpandType type) {
        return types.contains(type);
    }

    public boolean expandsAny(final ExpandType... types) {
        for (final ExpandType type : types) {
            if (expand(type)) {
                return true;
            }
        }

        return false;
    }
}
