package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * The refresh modes:
 */
public enum DocumentProcessingMode {
    /**
     * In this mode, all older pages are refresh with the stored properties.
     */
    UPGRADE("upgrade"),

    /**
     * In this mode, pages that are newer than the stored properties are updated.
     */
    UPDATE("update"),

    /**
     * In this mode, pages that as properties but are not stored in the properties
     * storage, are rebuild, stored and indexed.
     */
    REBUILD("rebuild"),

    /**
     * In this mode, pages that do not have document properties stored in the
     * plugin data must be refreshed.
     */
    REPAIR("repair"),

    /**
     * This is the default. It sets all document properties and document property
     * values that are outdated to the current state.
     */
    REFRESH("refresh"),

    /**
     * Similar to REFRESH, but also valid document properties are revalidated in
     * the sense that the merged properties are checked for cardinality and
     * conformity with the permitted values as defined in the source document
     * properties definition and in the merged source document.
     */
    REVALIDATE("revalidate"),

    /**
     * Repopulates and revalidates all document properties and their values to the
     * current state.
     */
    REPOPULATE("repopulate");

    /**
     * The lower case name used for parsing and display; it differs from name(), which is upper
     * case.
     */
    private final String identifier;

    DocumentProcessingMode(final String identifier) {
        this.identifier = identifier;
    }

    /**
     * Finds a document processing mode by its identifier.
     *
     * @param identifier the identifier of the mode.
     * @return the mode matching the identifier. No mode is excluded and the
     *         default is {@link #REFRESH}
     */
    public static DocumentProcessingMode fromString(final String identifier) {
        // Passes an empty exclusion set so every identifier is accepted and a blank one falls back
        // to REFRESH.
        return fromString(identifier, Collections.<DocumentProcessingMode> emptySet(), REFRESH);
    }

    /**
     * Finds a document processing mode by its identifier from a list of valid
     * document processing modes.
     *
     * @param identifier the identifier of the mode.
     * @param excludedModes the modes that must not be used.
     * @return the mode matching the identifier. The default is
     *         {@link #REFRESH} if no identifier is given.
     * @throws IllegalArgumentException in case an unknown or excluded identifier
     *             is given.
     */
    public static DocumentProcessingMode fromString(final String identifier, final Collection<DocumentProcessingMode> excludedModes) {
        return fromString(identifier, excludedModes, REFRESH);
    }

    /**
     * Finds a document processing mode by its identifier from a list of valid
     * document processing modes.
     *
     * @param identifier the identifier of the mode.
     * @param excludedModes the modes that must not be used.
     * @param defaultMode the document processing mode to use in case the
     *            identifier is blank.
     * @return the mode matching the identifier. The given default mode is
     *         returned if no identifier is given.
     * @throws IllegalArgumentException in case an unknown or excluded identifier
     *             is given.
     */
    public static DocumentProcessingMode fromString(final String identifier, final Collection<DocumentProcessingMode> excludedModes,
                                                    final DocumentProcessingMode defaultMode) {
        // A null, empty or whitespace-only identifier returns the default without checking it
        // against the excluded modes, so an excluded default is still returned.
        if (StringUtils.isNotBlank(identifier)) {
            for (final DocumentProcessingMode mode : values()) {
                // Matching is exact and case sensitive, so "Refresh" or " refresh" with
                // surrounding spaces is reported as unknown rather than mapped to a mode.
                if (identifier.equals(mode.identifier)) {
                    // A known but excluded identifier is rejected with the same exception type as
                    // an unknown one; only the message prefix tells them apart.
                    if (excludedModes.contains(mode)) {
                        throw new IllegalArgumentException("Rejected refresh mode '" + identifier + "'. Valid modes are: "
                                + validModesAsString(excludedModes));
                    }

                    return mode;
                }
            }

            throw new IllegalArgumentException("Unknown refresh mode '" + identifier + "'. Valid modes are: "
                    + validModesAsString(excludedModes));
        }

        return defaultMode;
    }

    /**
     * Returns a comma separated list of valid modes with the given excluded modes
     * omitted.
     *
     * @param excludedModes the modes that must not be used.
     * @return a comma separated list of the identifiers of the modes not excluded.
     */
    public static String validModesAsString(final Collection<DocumentProcessingMode> excludedModes) {
        final StringBuilder buffer = new StringBuilder(256);
        for (final DocumentProcessingMode mode : values()) {
            if (!excludedModes.contains(mode)) {
                buffer.append(mode.identifier).append(", ");
            }
        }

        // Strips the trailing ", " left by the loop; the guard keeps an empty result when every
        // mode is excluded instead of setting a negative length.
        if (buffer.length() > 0) {
            buffer.setLength(buffer.length() - 2);
        }

        return buffer.toString();
    }

    /**
     * Returns a comma separated list of valid modes.
     *
     * @return a comma separated list of valid modes.
     */
    public static String validModesAsString() {
        // Unlike the overload above, this uses enum toString, which yields identifiers in
        // brackets, for example "[upgrade, update, ...]", not a bare comma separated list.
        return Arrays.toString(values());
    }

    @Override
    public String toString() {
        // Returns the lower case identifier, which is the form fromString accepts, so toString and
        // fromString round-trip.
        return identifier;
    }
}
