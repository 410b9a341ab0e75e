package de.cytetix.projectdoc.extension.webapi.rest.types;

/**
 * The content mode for the resource to retrieve from a document or
 * document-collection.
 *
 */
public enum ResourceMode {
    /**
     * Returns the content in storage format.
     */
    ORIGINAL,

    /**
     * Returns the rendered representation. I.e., using place-holders and
     * entity-references to express additional information.
     */
    RENDERED,

    /**
     * Returns the normalized rendered representation.
     */
    NORMALIZED_RENDERED;

    /**
     * A null string selects storage mode, so an absent query parameter falls back to the original
     * content.
     */
    public static ResourceMode fromString(final String string)
            throws IllegalArgumentException {
        if ("html".equals(string)) {
            return RENDERED;
        }
        if ("value".equals(string)) {
            return NORMALIZED_RENDERED;
        }
        if (string == null || "storage".equals(string)) {
            return ORIGINAL;
        }

        throw new IllegalArgumentException("Unknown resource mode '" + string
                + "'. Valid modes are html, value, and storage.");
    }
}
