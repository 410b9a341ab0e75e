package de.cytetix.projectdoc.atlassian.confluence.document;

import java.util.Set;

/**
 * The possible different representations of a rendered property.
 */
public final class RenderResult {
    /**
     * The value indicates, if the value might have been coming from the content
     * delegation of another projectdoc property or document.
     */
    private boolean isDelegated;
    /**
     * The original value of a rendered property.
     * <p>
     * The value may do not only contain text but also XML fragments of
     * Confluence storage format, e.g. as used for placeholder within a
     * projectdoc properties document.
     */
    private final String originalValue;
    /**
     * The rendered (2nd level) or normalized (3rd level) value of a rendered
     * property value.
     */
    private final String renderedValue;
    /**
     * @see #getRenderedReferences()
     */
    private final Set<DocumentPropertyRef> renderedReferenceInstances;
    /**
     * The set of final rendered references.
     *
     * @see #getRenderedReferencesAsString()
     */
    private final String renderedReferences;
    /**
     * The final set of rendered project names.
     *
     * @see #getRenderedNames()
     */
    private final String renderedNames;

    // ********************************* Creation **********************************

    private RenderResult(final boolean isDelegated, final String originalValue,
            final String renderedValue,
            final Set<DocumentPropertyRef> renderedReferences, final String renderedNames) {
        this.isDelegated = isDelegated;
        this.originalValue = originalValue;
        this.renderedValue = renderedValue;
        this.renderedReferenceInstances = renderedReferences;
        // The joined string is computed once here, so later changes to the passed set show in
        // getRenderedReferences() but not in getRenderedReferencesAsString().
        this.renderedReferences = createRefsString(renderedReferences);
        this.renderedNames = renderedNames;
    }

    private RenderResult(final boolean isDelegated, final String originalValue,
            final String renderedValue) {
        // Without references or names both derived fields stay null, as for an empty set.
        this(isDelegated, originalValue, renderedValue, null, null);
    }

    /**
     * Joins the references with ", " using their toString(); a null or empty set gives null, not
     * an empty string, so callers must check for null. Example: refs {a, b} give "a, b".
     */
    private String createRefsString(final Set<DocumentPropertyRef> refs) {
        if (refs == null || refs.isEmpty()) {
            return null;
        }

        final StringBuilder buffer = new StringBuilder(2048);
        for (final DocumentPropertyRef ref : refs) {
            buffer.append(ref).append(", ");
        }

        final int length = buffer.length();
        // Always true after a non-empty loop; removes the trailing ", " left by the last element.
        if (length > 0) {
            buffer.setLength(length - 2);
        }
        return buffer.toString();
    }

    /**
     * Creates a rendered result instance.
     *
     * @param originalValue the original, non rendered value.
     * @param renderedValue the rendered 2nd or 3rd level rendered value.
     * @param renderedReferences the final set of cross references at the time
     *            of rendering.
     * @param renderedNames the final set of rendered project names.
     * @return the newly created instance.
     */
    public static RenderResult createResult(final String originalValue, final String renderedValue,
            final Set<DocumentPropertyRef> renderedReferences, final String renderedNames) {
        return new RenderResult(false, originalValue, renderedValue,
                renderedReferences, renderedNames);
    }

    /**
     * Renders an indirect render result.
     *
     * @param originalValue the original value.
     * @param renderedValue the rendered value.
     * @param renderedReferences the final set of cross references at the time
     *            of rendering.
     * @param renderedNames the final set of rendered project names.
     * @return the newly created result.
     */
    public static RenderResult createDelegatedResult(final String originalValue,
            final String renderedValue,
            final Set<DocumentPropertyRef> renderedReferences, final String renderedNames) {
        return new RenderResult(true, originalValue, renderedValue, renderedReferences,
                renderedNames);
    }

    /**
     * Creates a rendered result instance without set cross references or
     * rendered project names.
     *
     * @param originalValue the original, non rendered value.
     * @param renderedValue the rendered 2nd or 3rd level rendered value.
     * @return the newly created instance.
     */
    public static RenderResult createResult(final String originalValue,
            final String renderedValue) {
        return new RenderResult(false, originalValue, renderedValue);
    }

    /**
     * Renders an indirect render result.
     *
     * @param originalValue the original value.
     * @param renderedValue the rendered value.
     * @return the newly created result.
     */
    public static RenderResult createDelegatedResult(final String originalValue,
            final String renderedValue) {
        return new RenderResult(true, originalValue, renderedValue);
    }

    /**
     * An error occured. Fallback to a default rendered result.
     *
     * @param originalValue the original, non rendered value.
     * @return the resulting value.
     */
    public static RenderResult createError(final String originalValue) {
        // The rendered value of an error result is the fixed text "n/a", so callers see a non-null
        // value even when rendering failed.
        return new RenderResult(false, originalValue, "n/a");
    }

    /**
     * Changes the value of indicating a possible delegated source for the value
     * of the property value.
     *
     * @param value the new value.
     */
    public void setDelegated(final boolean value) {
        // The only mutable field; the flag can be changed after creation while all other values
        // stay fixed.
        this.isDelegated = value;
    }

    /**
     * @return the indicator if the value might have been coming from another
     *         content source..
     */
    public boolean isDelegated() {
        return isDelegated;
    }

    /**
     * @return the original value of a rendered property.
     */
    public String getOriginalValue() {
        return originalValue;
    }

    /**
     * @return the rendered or normalized result.
     */
    public String getRenderedValue() {
        return renderedValue;
    }

    /**
     * Provides the cross references of documents to others within the same
     * space.
     *
     * @return the set of semantic references to other documents.
     */
    public Set<DocumentPropertyRef> getRenderedReferences() {
        return renderedReferenceInstances;
    }

    /**
     * Provides the cross references of documents to others within the same
     * space.
     *
     * @return the comma separated semantic references to other documents.
     */
    public String getRenderedReferencesAsString() {
        return renderedReferences;
    }

    /**
     * Provides the set of names of rendered projects.
     *
     * @return the set of names of rendered projects.
     */
    public String getRenderedNames() {
        return renderedNames;
    }
}
