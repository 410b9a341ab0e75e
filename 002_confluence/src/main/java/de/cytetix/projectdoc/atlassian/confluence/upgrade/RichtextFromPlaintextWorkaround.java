/*
 * Recovers the plain-text body of a macro from the stored body of the page that contains it,
 * finding the macro element by its macro id, and offers that text as HTML-escaped preformatted
 * markup. The two package-level create methods get the page entity and macro id, one from the
 * conversion context's 'macroDefinition' property and one from a given MacroDefinition. Both then
 * share the private create that parses the page. Any miss ends in the shared EMPTY instance, whose
 * plaintextBody is null, which workaround and callers test for.
 */
package de.cytetix.projectdoc.atlassian.confluence.upgrade;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.CdataWorkaround;

import java.util.Optional;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Tries to access the document tree and extract plaintext body.
 */
final class RichtextFromPlaintextWorkaround {
    // ********************************** Fields *********************************

    private static final RichtextFromPlaintextWorkaround EMPTY =
            new RichtextFromPlaintextWorkaround("", null);

    /**
     * The body handed to create; null when built from a MacroDefinition, and empty for EMPTY.
     */
    private final String originalBody;

    /**
     * The '<pre>'-wrapped escaped text, or null for EMPTY.
     */
    private final String plaintextBody;

    // ****************************** Initialisation *****************************

    private RichtextFromPlaintextWorkaround(
            final String originalBody, final String plaintextBody) {
        this.originalBody = originalBody;
        this.plaintextBody = plaintextBody;
    }

    // ********************************* Methods *********************************

    String getOriginalBody() {
        return originalBody;
    }

    String getPlaintextBody() {
        return plaintextBody;
    }

    /**
     * Used when only a body string is at hand, so the macro id has to be looked up from the
     * context.
     */
    static RichtextFromPlaintextWorkaround create(final String body,
            final ConversionContext conversionContext) {
        final ContentEntityObject entity = conversionContext.getEntity();
        if (entity != null) {
            final String macroId = extractMacroId(conversionContext);
            if (macroId != null) {
                return create(entity, body, macroId);
            }
        }

        // A missing entity or an unreadable macro id gives EMPTY.
        return EMPTY;
    }

    /**
     * Passes null as the original body, since only the macro definition is available here.
     */
    static RichtextFromPlaintextWorkaround create(
            final MacroDefinition macroDefinition,
            final ConversionContext conversionContext) {
        final ContentEntityObject entity = conversionContext.getEntity();
        if (entity != null) {
            final Optional<MacroId> macroIdentifier =
                    macroDefinition.getMacroIdentifier();
            if (macroIdentifier.isPresent()) {
                final MacroId macroId = macroIdentifier.get();
                final String macroIdString = macroId.getId();
                if (macroIdString != null) {
                    return create(entity, null, macroIdString);
                }
            }
        }

        return EMPTY;
    }

    /**
     * Returns null on every failure so the caller can fall back to EMPTY; the catch also covers a
     * context property that is not a MacroDefinition, where the cast throws ClassCastException.
     */
    private static String extractMacroId(
            final ConversionContext conversionContext) {
        try {
            final MacroDefinition macroDefinition =
                    (MacroDefinition) conversionContext
                        .getProperty("macroDefinition");
            if (macroDefinition == null) {
                return null;
            } else {
                final Optional<MacroId> macroIdentifier =
                        macroDefinition.getMacroIdentifier();
                if (!macroIdentifier.isPresent()) {
                    return null;
                }

                final MacroId macroId = macroIdentifier.get();
                return macroId.getId();
            }
        } catch (final RuntimeException e) {
            return null;
        }
    }

    private static RichtextFromPlaintextWorkaround create(
            final ContentEntityObject entity, final String body,
            final String macroId) {
        if (entity != null) {
            // The page's whole stored body is parsed as XML so the macro can be found by its
            // ac:macro-id attribute.
            final String entityBody = entity.getBodyAsString();
            final Document entityDocument =
                    JSoupUtils.parseForXmlDocument(entityBody);
            if (entityDocument != null) {
                final Elements macroElements =
                        entityDocument.getElementsByAttributeValue(
                            "ac:macro-id", macroId);
                // Exactly one match is required: no element, or several elements sharing the id,
                // give EMPTY rather than a guess.
                if (macroElements.size() == 1) {
                    final Element macroElement = macroElements.first();
                    // The first ac:plain-text-body element at any depth below the macro element is
                    // used.
                    final Element plainBodyElement = macroElement
                        .getElementsByTag("ac:plain-text-body").first();
                    if (plainBodyElement != null) {
                        // The CDATA wrapper is stripped and the text is HTML-escaped before it is
                        // wrapped in pre tags, so the plain text is shown as preformatted text.
                        final String plainBody = StringEscapeUtils.escapeHtml4(CdataWorkaround
                            .stripFragment(plainBodyElement.html()));

                        // For example, stripped text 'a < b' becomes '<pre>a &lt; b</pre>'.
                        final String preformattedBody =
                                "<pre>" + plainBody + "</pre>";
                        return new RichtextFromPlaintextWorkaround(body,
                                preformattedBody);
                    }
                }
            }
        }

        return EMPTY;
    }

    /**
     * Fills in an empty body only: a non-empty body is returned unchanged without reading the
     * page.
     */
    static String workaround(final String body,
            final ConversionContext conversionContext) {
        if (StringUtils.isNotEmpty(body)) {
            return body;
        } else {
            final RichtextFromPlaintextWorkaround workaround =
                    create(body, conversionContext);
            // When no plain text was found, the original empty or null body is returned as it was.
            if (workaround.plaintextBody != null) {
                return workaround.plaintextBody;
            }
        }
        return body;
    }
}
