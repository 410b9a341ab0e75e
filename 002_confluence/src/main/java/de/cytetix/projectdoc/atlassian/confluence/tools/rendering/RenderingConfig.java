package de.cytetix.projectdoc.atlassian.confluence.tools.rendering;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import javax.annotation.Nullable;

/**
 * Utility to check rendering options of ProjectDoc.
 *
 */
public final class RenderingConfig {
    /**
     * A system property to configure the encoding of flags.
     */
    private static final String SYSTEM_PROPERTY_STRICT_HTML_ENCODING =
            "de.cytetix.projectdoc.security.strictHtmlEncoding";

    // --- business -------------------------------------------------------------

    /**
     * Returns {@code true} if the application requires strict HTML encoding for
     * flags.
     * <p>
     * The behaviour of this method can be changed by setting the system
     * property {@code de.cytetix.projectdoc.security.strictHtmlEncoding} to
     * {@code false}.
     * </p>
     *
     * @return {@code true} if strict HTML encoding for flags should be applied.
     */
    public static boolean requiresStrictHtmlEncoding() {
        // Read on every call, so changing the property at runtime takes effect immediately. If it
        // is unset, strict encoding applies.
        final String value =
                System.getProperty(SYSTEM_PROPERTY_STRICT_HTML_ENCODING);
        if (value != null) {
            try {
                // parseBoolean never throws and yields true only for "true" in any case, so any
                // other value, such as "no" or "1", turns strict encoding off.
                return Boolean.parseBoolean(value);
            } catch (final IllegalArgumentException e) {
                return true;
            }
        }
        return true;
    }

    /**
     * Encodes a label with HTML entities if requested.
     *
     * @param requiresEncoding
     *            {@code true} if strict HTML encoding should be applied.
     * @param label
     *            the label to encode.
     * @return the label with HTML entities if strict-mode is requested.
     */
    @Nullable
    public static String encodeLabel(final boolean requiresEncoding,
            @Nullable final String label) {
        // A null label is returned as null whatever the flag says.
        if (null != label && requiresEncoding) {
            return EncodingUtils.htmlEncode(label);
        }

        return label;
    }

    /**
     * Encodes a label with HTML entities if requested by the system
     * configuration.
     *
     * @param label
     *            the label to encode.
     * @return the label with HTML entities if strict-mode is requested.
     */
    @Nullable
    public static String encodeLabel(@Nullable final String label) {
        // The null check skips reading the system property when there is nothing to encode.
        if (null != label) {
            return encodeLabel(requiresStrictHtmlEncoding(), label);
        }

        return label;
    }

    /**
     * Encodes a character with HTML entities if requested.
     *
     * @param requiresEncoding
     *            {@code true} if strict HTML encoding should be applied.
     * @param ch
     *            the character to encode.
     * @return the character with HTML entities if strict-mode is requested.
     */
    public static String encode(final boolean requiresEncoding, final char ch) {
        // Never returns null, since a single character always gives a one-character string.
        return encodeLabel(requiresEncoding, String.valueOf(ch));
    }

    /**
     * Encodes a character with HTML entities if requested by the system
     * configuration.
     *
     * @param ch
     *            the character to encode.
     * @return the character with HTML entities if strict-mode is requested.
     */
    public static String encode(final char ch) {
        return encode(requiresStrictHtmlEncoding(), ch);
    }

}
