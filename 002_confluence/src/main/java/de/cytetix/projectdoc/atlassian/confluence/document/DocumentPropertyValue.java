/*
 * Holds one document property value in several forms: the original storage-format markup and its
 * normalized text, the rendered output and its normalized text, plus controls, a numeric value
 * type, a validity flag and the references found while rendering. Static factories pick a
 * constructor chain that differs in which forms the caller supplies and which are derived, and
 * every non-cloning chain ends in the three-argument base constructor. That constructor records
 * the original value, its normalization and the transclusion flag. Rendering through renderAndSet
 * changes the instance in place and reuses the cached rendering until a forced rerender, while
 * renderWithRetry retries once with an HTML-encoded original. Parsed elements, the resolved type
 * enum and per-format parsed values are transient caches, and equality, hashing and ordering rest
 * only on the normalized rendered value field.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.property.NormalizedRenderedValueParser;
import de.cytetix.projectdoc.atlassian.confluence.query.SortCriterion;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateCleaner;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The value of a document property.
 */
public final class DocumentPropertyValue implements Comparable<DocumentPropertyValue>, Serializable {
    // ********************************* Fields *********************************

    private static final long serialVersionUID = 4L;

    /**
     * The logger used in this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DocumentPropertyValue.class);

    /**
     * Storage-format markup as read from the page; not final because renderAndSet reloads it from
     * the property and renderWithRetry may replace it with an HTML-encoded copy.
     */
    private String originalValue;

    /**
     * Lazily parsed form of originalValue; transient, so after deserialization it is null until
     * getOriginalValueAsElement parses it again.
     */
    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED", //
        justification = "The value is initialized with null.")
    private transient Element originalValueAsElement;

    /**
     * Reassigned together with originalValue wherever that field changes; plain literals also
     * answer getNormalizedRenderedValue with this field.
     */
    private String normalizedOriginalValue;

    /**
     * Null means not yet rendered for non-plain types; for plain literals the getters ignore it
     * and fall back to the original value.
     */
    private String renderedValue;

    /**
     * Transient cache for the parsed rendered value, filled by the element-aware factories or on
     * demand in getRenderedValueAsElement.
     */
    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED", //
        justification = "The value is initialized with null.")
    private transient Element renderedValueAsElement;

    /**
     * Sole basis of equals, hashCode and compareTo; it can be null, for example for values created
     * without a rendered value.
     */
    private String normalizedRenderedValue;

    /**
     * The reference is final but the controls it holds are mutated, for instance renderAndSet adds
     * the delegated control.
     */
    private final PropertyControls controls = new PropertyControls();

    /**
     * Computed once from the original value at construction and copied by the cloning constructor;
     * later reassignments of originalValue do not update it.
     */
    private final boolean valueIsTranscluded;

    /**
     * Transient enum cache resolved from the numeric type by getType, so only the int is written
     * when serializing.
     */
    private transient DocumentPropertyValueType valueType;
    private final int type;

    /**
     * Only the create overloads that take an explicit valid flag can produce false; every other
     * factory passes true.
     */
    private final boolean valid;

    /**
     * Set from the render result in renderAndSet or through setDelegatedValue; the cloning
     * constructor does not copy it, so a clone starts as not delegated.
     */
    private boolean valueIsDelegated;

    /**
     * Stored trimmed, with blank input turned into null, by the full constructor and by
     * renderAndSet.
     */
    @Nullable
    private String renderedTransclusionReferences;

    /**
     * Stored exactly as given, unlike the transclusion references, which are trimmed to null.
     */
    @Nullable
    private String renderedNameReferences;

    /**
     * Per-format cache keyed by the format key; because field initializers do not run on
     * deserialization, readObject recreates the map.
     */
    private transient Map<String, Comparable<?>> parsedValues = new HashMap<String, Comparable<?>>();

    // ****************************** Constructors ******************************

    private DocumentPropertyValue(String originalValue, String originalNormalizedValue, String renderedValue,
            String renderedNormalizedValue, DocumentPropertyValueType type, boolean valid) {
        // Converts the enum type to its numeric value and supplies no controls and no references;
        // the cast selects the overload taking a controls string.
        this(originalValue, originalNormalizedValue, renderedValue, renderedNormalizedValue, (String) null, null, null,
                type.getNumericValue(), valid);
    }

    private DocumentPropertyValue(String originalValue, String normalizedOriginalValue, String renderedValue,
            String normalizedRenderedValue, String controls, String renderedTransclusionReferences,
            String renderedNameReferences, int type, boolean valid) {
        // Delegates to the constructor that sets everything except controls and the normalized
        // rendered value, then fills those two from the arguments as given, deriving nothing.
        this(originalValue, normalizedOriginalValue, renderedValue, renderedTransclusionReferences,
                renderedNameReferences, type, valid);
        this.controls.addControls(controls);
        this.normalizedRenderedValue = normalizedRenderedValue;
    }

    private DocumentPropertyValue(String originalValue, String normalizedOriginalValue, String renderedValue,
            String normalizedRenderedValue, Set<String> controls, String renderedTransclusionReferences,
            String renderedNameReferences, int type, boolean valid) {
        // Same as the string-controls variant, but the controls arrive as a set.
        this(originalValue, normalizedOriginalValue, renderedValue, renderedTransclusionReferences,
                renderedNameReferences, type, valid);
        this.controls.addControls(controls);
        this.normalizedRenderedValue = normalizedRenderedValue;
    }

    private DocumentPropertyValue(String originalValue, String renderedValue, Set<String> controls, int type,
            boolean valid) {
        // The value passed as normalized original comes from the rendered-value normalizer and
        // overwrites the one the base constructor derived; both references stay null.
        this(originalValue, Utils.normalizeRenderedValue(originalValue), renderedValue, null, null, type, valid);
        this.controls.addControls(controls);
        // Derived only after the controls are added, because the parser reads them together with
        // both raw values.
        this.normalizedRenderedValue =
                NormalizedRenderedValueParser.toText(this.controls, originalValue, renderedValue);
    }

    private DocumentPropertyValue(String originalValue, String renderedValue, String controls, int type,
            boolean valid) {
        // No references or element caches are set here; the normalized rendered value is derived
        // from the controls and both raw values, and renderedValue may be null.
        this(originalValue, type, valid);
        this.controls.addControls(controls);
        this.renderedValue = renderedValue;
        this.normalizedRenderedValue =
                NormalizedRenderedValueParser.toText(this.controls, originalValue, renderedValue);
    }

    private DocumentPropertyValue(String originalValue, String normalizedOriginalValue, String renderedValue,
            String renderedTransclusionReferences, String renderedNameReferences, int type, boolean valid) {
        // The base constructor already derived a normalized original value; the assignment below
        // replaces it with the caller's, which may be null.
        this(originalValue, type, valid);
        this.renderedValue = renderedValue;
        this.normalizedOriginalValue = normalizedOriginalValue;
        // Blank references become null, so this path never stores an empty or whitespace-only
        // reference string.
        this.renderedTransclusionReferences = StringUtils.trimToNull(renderedTransclusionReferences);
        this.renderedNameReferences = renderedNameReferences;
    }

    private DocumentPropertyValue(String originalValue, PropertyControls.ReadOnlyControls controls, int type,
            boolean valid) {
        // Leaves the rendered value and the normalized rendered value null; only the original side
        // and the controls are filled.
        this(originalValue, type, valid);
        this.controls.addControls(controls);
    }

    private DocumentPropertyValue(String originalValue, Set<String> controls, int type, boolean valid) {
        this(originalValue, type, valid);
        this.controls.addControls(controls);
    }

    /**
     * End of every non-cloning constructor chain: derives the normalized original value and the
     * transclusion flag from the raw original value.
     */
    private DocumentPropertyValue(String originalValue, int type, boolean valid) {
        this.originalValue = originalValue;
        this.normalizedOriginalValue = Utils.normalizeOriginalValue(originalValue);
        this.valueIsTranscluded = isTranscluded(originalValue);
        this.type = type;
        this.valid = valid;
    }

    /**
     * Full copy, existing controls included.
     */
    DocumentPropertyValue(DocumentPropertyValue toClone) {
        this(toClone, true);
    }

    /**
     * Copies the stored forms, type, validity and references; element caches, the parsed-value
     * map, the type enum and the delegated flag start fresh. Extra controls are added after the
     * optional copy, so with copyControls false they form the whole control set.
     */
    DocumentPropertyValue(DocumentPropertyValue toClone, boolean copyControls, String... controls) {
        this.originalValue = toClone.originalValue;
        this.normalizedOriginalValue = toClone.normalizedOriginalValue;
        this.valueIsTranscluded = toClone.valueIsTranscluded;
        this.renderedValue = toClone.renderedValue;
        this.normalizedRenderedValue = toClone.normalizedRenderedValue;
        if (copyControls) {
            this.controls.addControls(toClone.controls);
        }
        // A varargs parameter can still be null when a caller passes an explicit null array.
        if (controls != null) {
            for (final String control : controls) {
                this.controls.add(control);
            }
        }
        this.type = toClone.type;
        this.valid = toClone.valid;
        this.renderedTransclusionReferences = toClone.renderedTransclusionReferences;
        this.renderedNameReferences = toClone.renderedNameReferences;
    }

    // ********************************* Methods ********************************

    DocumentPropertyValue cloneAndAddControls(String... controls) {
        // Keeps the existing controls and adds the given ones on top.
        return new DocumentPropertyValue(this, true, controls);
    }

    /**
     * Returns a copy of this object with the new set of controls.
     * <p>
     * The new set of controls replaces the old set and is not simply added to
     * it!
     * </p>
     *
     * @param controls
     *            the new set of controls.
     * @return a copy of this object with the controls modified.
     */
    public DocumentPropertyValue cloneAndSetControls(Set<String> controls) {
        // Passing false skips the existing controls so the given set replaces them; a null set
        // throws here because it is dereferenced.
        return new DocumentPropertyValue(this, false, controls.toArray(new String[controls.size()]));
    }

    /**
     * Uses the same string as original and rendered value, with type UNKNOWN and no controls; the
     * normalized rendered value is derived by the parser.
     */
    public static DocumentPropertyValue fake(String value) {
        return new DocumentPropertyValue(value, value, (String) null, DocumentPropertyValueType.UNKNOWN
                .getNumericValue(), true);
    }

    public static DocumentPropertyValue fake(String originalValue, String renderedValue) {
        return new DocumentPropertyValue(originalValue, renderedValue, (String) null, DocumentPropertyValueType.UNKNOWN
                .getNumericValue(), true);
    }

    /**
     * The controls string is handed unchanged to PropertyControls.addControls.
     */
    public static DocumentPropertyValue fake(String originalValue, String renderedValue, String controls) {
        return new DocumentPropertyValue(originalValue, renderedValue, controls, DocumentPropertyValueType.UNKNOWN
                .getNumericValue(), true);
    }

    public static DocumentPropertyValue create(String originalValue, String originalNormalizedValue,
            String renderedValue, String renderedNormalizedValue, String controls) {
        // Both strings are parsed once so the type can be inferred from the elements and the
        // elements reused as caches; the rendered element stays null when there is no rendered
        // value.
        final Element originalValueElement = JSoupUtils.parseForHtmlBody(originalValue);
        final Element renderedValueElement =
                renderedValue != null ? JSoupUtils.parseForHtmlBody(renderedValue) : null;

        final DocumentPropertyValue value =
                new DocumentPropertyValue(originalValue, normalizeOriginalValue(originalNormalizedValue, originalValue),
                        renderedValue, normalizeRenderedValue(renderedNormalizedValue, renderedValue), controls,
                        null, null, DocumentPropertyValueType.from(originalValueElement, renderedValueElement)
                                .getNumericValue(), true);
        // Assigned after construction because no constructor accepts the elements; this spares a
        // second parse in the element getters.
        value.originalValueAsElement = originalValueElement;
        value.renderedValueAsElement = renderedValueElement;
        return value;
    }

    /**
     * Prefers the caller's normalized value and only derives one when it is missing; a null
     * original yields null instead of calling the normalizer.
     */
    private static String normalizeOriginalValue(String originalNormalizedValue, String originalValue) {
        return originalNormalizedValue != null
                ? originalNormalizedValue
                : (originalValue != null ? Utils.normalizeOriginalValue(originalValue) : null);
    }

    /**
     * Same fallback rule as for the original value, applied to the rendered side.
     */
    private static String normalizeRenderedValue(String renderedNormalizedValue, String renderedValue) {
        return renderedNormalizedValue != null
                ? renderedNormalizedValue
                : (renderedValue != null ? Utils.normalizeRenderedValue(renderedValue) : null);
    }

    /**
     * Plain literals need no rendered value, since the getters answer with the original forms.
     */
    public static DocumentPropertyValue createPlainLiteral(String originalValue) {
        return new DocumentPropertyValue(originalValue, DocumentPropertyValueType.PLAIN_LITERAL.getNumericValue(),
                true);
    }

    public static DocumentPropertyValue createPlainLiteral(String originalValue, Set<String> controls) {
        return new DocumentPropertyValue(originalValue, controls, DocumentPropertyValueType.PLAIN_LITERAL
                .getNumericValue(), true);
    }

    /**
     * The rendered value given here is stored, but getRenderedValue still returns the original
     * because the type is plain literal.
     */
    public static DocumentPropertyValue createPlainLiteral(String originalValue, String renderedValue,
            Set<String> controls) {
        return new DocumentPropertyValue(originalValue, renderedValue,
                controls, DocumentPropertyValueType.PLAIN_LITERAL.getNumericValue(), true);
    }

    public static DocumentPropertyValue createPlainLiteral(String originalValue, String renderedValue, String controls) {
        return new DocumentPropertyValue(originalValue, renderedValue,
                controls, DocumentPropertyValueType.PLAIN_LITERAL.getNumericValue(), true);
    }

    /**
     * Takes all four forms as given, without filling in missing normalizations.
     */
    public static DocumentPropertyValue create(String originalValue, String originalNormalizedValue,
            String renderedValue, String renderedNormalizedValue, Set<String> controls,
            DocumentPropertyValueType type) {
        return new DocumentPropertyValue(originalValue, originalNormalizedValue, renderedValue,
                renderedNormalizedValue, controls, null, null, type.getNumericValue(), true);
    }

    public static DocumentPropertyValue create(String originalValue, String originalNormalizedValue,
            String renderedValue, String renderedNormalizedValue, String controls,
            DocumentPropertyValueType type) {
        return new DocumentPropertyValue(originalValue, originalNormalizedValue, renderedValue,
                renderedNormalizedValue, controls, null, null, type.getNumericValue(), true);
    }

    /**
     * The original string doubles as the rendered value, and one normalization from the
     * original-value normalizer serves both sides.
     */
    public static DocumentPropertyValue createRenderedLiteral(String originalValue, Set<String> controls) {
        final String normalizedValue = Utils.normalizeOriginalValue(originalValue);
        return create(originalValue, normalizedValue, originalValue, normalizedValue,
                controls, DocumentPropertyValueType.RENDERED_LITERAL);
    }

    public static DocumentPropertyValue createRenderedLiteral(String originalValue, String renderedValue,
            Set<String> controls) {
        return create(originalValue, Utils.normalizeOriginalValue(originalValue),
                renderedValue, Utils.normalizeRenderedValue(renderedValue), controls,
                DocumentPropertyValueType.RENDERED_LITERAL);
    }

    public static DocumentPropertyValue createRenderedLiteral(String originalValue, String renderedValue,
            String controls) {
        // Goes through the int-typed create, which passes the normalized rendered value through
        // unchanged, so it is derived here first.
        return create(originalValue, normalizeOriginalValue(null, originalValue),
                renderedValue, normalizeRenderedValue(null, renderedValue), controls,
                DocumentPropertyValueType.RENDERED_LITERAL.getNumericValue(), true);
    }

    /**
     * Infers the type from both parsed forms like the first create and keeps the parsed elements
     * as caches.
     */
    public static DocumentPropertyValue createValid(String originalPropertyValue, String renderedValue,
            String controls) {
        final Element originalValueElement = JSoupUtils.parseForHtmlBody(originalPropertyValue);
        final Element renderedValueElement =
                renderedValue != null ? JSoupUtils.parseForHtmlBody(renderedValue) : null;

        final DocumentPropertyValue value = createValid(originalPropertyValue, renderedValue, controls,
                DocumentPropertyValueType.from(originalValueElement, renderedValueElement));
        value.renderedValueAsElement = renderedValueElement;
        value.originalValueAsElement = originalValueElement;
        return value;
    }

    /**
     * No parsing is needed because the type is fixed to UNKNOWN.
     */
    public static DocumentPropertyValue createUnknownValid(String originalPropertyValue, String renderedPropertyValue,
            String controls) {
        return createValid(originalPropertyValue, renderedPropertyValue, controls, DocumentPropertyValueType.UNKNOWN);
    }

    /**
     * The normalized rendered value is derived by the called constructor from the controls and
     * both raw values.
     */
    public static DocumentPropertyValue createValid(String originalValue, String renderedValue,
            String controls, DocumentPropertyValueType type) {
        return new DocumentPropertyValue(originalValue, renderedValue, controls, type.getNumericValue(), true);
    }

    public static DocumentPropertyValue createValid(String originalValue, String renderedValue,
            Set<String> controls, DocumentPropertyValueType type) {
        return new DocumentPropertyValue(originalValue, renderedValue, controls, type.getNumericValue(), true);
    }

    /**
     * No rendered value is stored, so the type is inferred from the original element alone and the
     * rendered side stays unrendered until renderAndSet runs.
     */
    public static DocumentPropertyValue createValid(String originalPropertyValue, String controls) {
        final Element originalValueElement = JSoupUtils.parseForHtmlBody(originalPropertyValue);

        final DocumentPropertyValue value =
                createValid(originalPropertyValue, null, controls, DocumentPropertyValueType.from(originalValueElement));
        value.originalValueAsElement = originalValueElement;
        return value;
    }

    /**
     * The only factory that stores both reference strings; both normalizations are derived from
     * the raw values.
     */
    public static DocumentPropertyValue createValidTransclusion(String originalValue, String renderedValue,
            Set<String> controls, String renderedTransclusionReferences, String renderedNameReferences,
            DocumentPropertyValueType type) {
        return new DocumentPropertyValue(originalValue, Utils.normalizeOriginalValue(originalValue),
                renderedValue, Utils.normalizeRenderedValue(renderedValue), controls,
                renderedTransclusionReferences, renderedNameReferences, type.getNumericValue(), true);
    }

    /**
     * Missing normalizations are filled in through the helper fallbacks; no controls are set.
     */
    public static DocumentPropertyValue createValid(String originalValue, String originalNormalizedValue,
            String renderedValue, String renderedNormalizedValue, DocumentPropertyValueType type) {
        return new DocumentPropertyValue(originalValue,
                normalizeOriginalValue(originalNormalizedValue, originalValue), renderedValue,
                normalizeRenderedValue(renderedNormalizedValue, renderedValue), type, true);
    }

    /**
     * Only the original side is stored; the rendered forms stay null until rendering.
     */
    public static DocumentPropertyValue create(String originalValue, PropertyControls.ReadOnlyControls controls,
            DocumentPropertyValueType type, boolean valid) {
        return new DocumentPropertyValue(originalValue, controls, type.getNumericValue(), valid);
    }

    /**
     * Derives a missing normalized original, but passes the normalized rendered value through
     * unchanged, even when it is null.
     */
    public static DocumentPropertyValue create(String originalValue, String originalNormalizedValue,
            String renderedValue, String renderedNormalizedValue, String controls, int type, boolean valid) {
        return new DocumentPropertyValue(originalValue,
                originalNormalizedValue != null
                        ? originalNormalizedValue
                        : (originalValue != null ? Utils.normalizeOriginalValue(originalValue) : null),
                renderedValue, renderedNormalizedValue, controls, null, null, type, valid);
    }

    /**
     * Returns {@code true} if the value is read from a document via
     * transclusion. This is the case if the original value contains a
     * projectdoc transclusion marker.
     *
     * @return {@code true} if the value is transcluded.
     */
    public boolean isTranscluded() {
        return valueIsTranscluded;
    }

    public boolean isArtificial() {
        return hasControl("artificial");
    }

    /**
     * Matches the marker only with a leading double quote, so it must begin a quoted attribute
     * value.
     */
    private static boolean isTranscluded(String originalValue) {
        final boolean contained =
                originalValue != null
                        && originalValue.contains("\"projectdoc-transclusion-");
        return contained;
    }

    /**
     * Resolved lazily because the enum field is transient, while the int type survives
     * serialization.
     */
    public DocumentPropertyValueType getType() {
        if (valueType == null) {
            valueType = DocumentPropertyValueType.from(type);
        }
        return valueType;
    }

    /**
     * Whether the value is valid for the property.
     *
     * @return {@code true} if the value is valid, {@code false} otherwise.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Reflects the last fresh render or the last setter call, whichever came later.
     */
    public boolean isDelegatedValue() {
        return valueIsDelegated;
    }

    public void setDelegatedValue(boolean value) {
        this.valueIsDelegated = value;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    /**
     * Blank originals yield null and nothing is cached, so each call checks again; a parsed
     * element is reused until deserialization clears it.
     */
    @Nullable
    public Element getOriginalValueAsElement() {
        if (originalValueAsElement != null) {
            return originalValueAsElement;
        }

        if (StringUtils.isNotBlank(originalValue)) {
            originalValueAsElement = JSoupUtils.parseForHtmlBody(originalValue);
            return originalValueAsElement;
        }

        return null;
    }

    public String getRenderedValue() {
        // For plain literals the original value is the rendered value, even when a separate
        // rendered string was stored.
        return DocumentPropertyValueType.isNotPlainLiteral(type) ? renderedValue : originalValue;
    }

    @Nullable
    public Element getRenderedValueAsElement() {
        // Non-plain values are parsed only when the quick heuristic sees HTML; otherwise null is
        // returned and nothing is cached, so the check repeats on each call.
        if (DocumentPropertyValueType.isNotPlainLiteral(type)) {
            if (renderedValueAsElement != null) {
                return renderedValueAsElement;
            }

            if (HtmlUtils.isHtmlQuickHeuristic(renderedValue)) {
                renderedValueAsElement = JSoupUtils.parseForHtmlBody(renderedValue);
                return renderedValueAsElement;
            }
            return null;
        } else {
            return getOriginalValueAsElement();
        }
    }

    /**
     * Plain literals always count as rendered; other types only once a rendered value is stored.
     */
    public boolean isRendered() {
        return renderedValue != null || DocumentPropertyValueType.isPlainLiteral(type);
    }

    /**
     * Returns {@code true} if the normalized rendered value contains a
     * placeholder as detected by {@link TemplateCleaner}. Values with the
     * {@code is-no-template} control never report placeholders.
     *
     * @return {@code true} if this property value contains placeholders.
     */
    public boolean hasPlaceholder() {
        if (controls.hasControl("is-no-template")) {
            return false;
        }

        // A new cleaner is built per call; for plain literals the getter supplies the normalized
        // original value.
        final String value = getNormalizedRenderedValue();
        final TemplateCleaner cleaner = new TemplateCleaner();
        return cleaner.hasPlaceholders(value, false);
    }

    /**
     * Returns the normalized value as read from the page.
     *
     * @return the normalized original value.
     */
    public String getNormalizedOriginalValue() {
        return normalizedOriginalValue;
    }

    /**
     * Returns the normalized value after rendering. For plain literals the
     * normalized original value is returned.
     *
     * @return the normalized rendered value.
     */
    public String getNormalizedRenderedValue() {
        return DocumentPropertyValueType.isNotPlainLiteral(type) ? normalizedRenderedValue : normalizedOriginalValue;
    }

    /**
     * Returns the normalized rendered value parsed into the given format. The
     * parsed value is cached per format key.
     *
     * @param format
     *            the format to parse the value with, {@code null} to return the
     *            unparsed value.
     * @return the parsed normalized rendered property value.
     */
    public Comparable<?> getNormalizedRenderedValue(SortCriterion.PropertyValueFormat format) {
        if (format == null) {
            return getNormalizedRenderedValue();
        }

        // Repeats the selection made by getNormalizedRenderedValue() so the raw string can be fed
        // to the format.
        final String key = format.getKey();
        final String propertyValue =
                DocumentPropertyValueType.isNotPlainLiteral(type) ? normalizedRenderedValue : normalizedOriginalValue;

        // A null result is stored but still reads as a miss, so a value that parses to null is
        // parsed again on every call.
        Comparable<?> value = parsedValues.get(key);
        if (value == null && propertyValue != null) {
            try {
                value = format.parse(propertyValue);
                // Only a warning is logged; a non-serializable result is still cached and
                // returned.
                if (value != null && !(value instanceof Serializable)) {
                    LOG.warn(
                            "The property value of type {} is not serializable. This implies that the content of the projectdoc document cache not serializable.",
                            value.getClass().getName());
                }
                parsedValues.put(key, value);
            } catch (final ParseException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Cannot parse value for key '{}': {}", key, value != null ? value.getClass().getName()
                            : "null");
                }
            }
        }
        // Null when parsing failed or the selected normalized value is null.
        return value;
    }

    public PropertyControls.ReadOnlyControls getControls() {
        // Callers get a read-only view rather than the mutable controls object.
        return controls.createReadOnly();
    }

    @Nullable
    public String getRenderedTransclusionReferences() {
        return renderedTransclusionReferences;
    }

    /**
     * Returns the textual representation of the names referenced and found in
     * the rendered value.
     *
     * @return the textual representation of the names referenced and found in
     *         the rendered value.
     */
    @Nullable
    public String getRenderedNameReferences() {
        return renderedNameReferences;
    }

    public String getControlsAsString() {
        return controls.getControlsAsString();
    }

    /**
     * @param controlName
     *            the name of the control to check for.
     *
     * @return {@code true} if the property has a control of the given name,
     *         {@code false} otherwise.
     */
    public boolean hasControl(String controlName) {
        return controls.hasControl(controlName);
    }

    /**
     * @param controlName
     *            the name of the control to get the value from.
     *
     * @return the value of the control.
     */
    public String getControlValue(final String controlName) {
        return controls.getControlValue(controlName);
    }

    /**
     * Uses the same field selection as getNormalizedRenderedValue, so an unrendered non-plain
     * value is tested through its possibly null normalized rendered field.
     */
    public boolean isBlankRendered() {
        return EmptyPageBodyHelper.isBlankValue(DocumentPropertyValueType.isNotPlainLiteral(type)
                ? normalizedRenderedValue
                : normalizedOriginalValue);
    }

    /**
     * Treats a missing value as blank, so callers can pass null directly.
     */
    public static boolean isBlankRendered(DocumentPropertyValue value) {
        final boolean blank = value == null || value.isBlankRendered();
        return blank;
    }

    /**
     * Tests the raw markup, not a normalized form.
     */
    public boolean isBlankOriginal() {
        return EmptyPageBodyHelper.isBlankValue(originalValue);
    }

    public static boolean isBlankOriginal(DocumentPropertyValue value) {
        final boolean blank = value == null || value.isBlankOriginal();
        return blank;
    }

    /**
     * Uses the getter, so plain literals compare by normalized original value, unlike equals,
     * which reads the normalized rendered field directly.
     */
    public static boolean equalsNormalizedRenderedValue(DocumentPropertyValue firstDoctype,
            DocumentPropertyValue secondDoctype) {
        if (firstDoctype == secondDoctype) {
            return true;
        }

        if (firstDoctype == null || secondDoctype == null) {
            return false;
        }

        final String firstValue = firstDoctype.getNormalizedRenderedValue();
        final String secondValue = secondDoctype.getNormalizedRenderedValue();
        return Objects.equals(firstValue, secondValue);
    }

    /**
     * A null property value never matches here, not even a null string.
     */
    public static boolean equalsNormalizedRenderedValue(DocumentPropertyValue firstDoctype, String secondDoctypeValue) {
        if (firstDoctype == null) {
            return false;
        }

        final String firstValue = firstDoctype.getNormalizedRenderedValue();
        return Objects.equals(firstValue, secondDoctypeValue);
    }

    /**
     * Reuses a cached rendering whenever the rules in the private variant allow it.
     */
    public String renderAndSet(ConversionContext conversionContext, FragmentRenderer renderer,
            DocumentProperty property) {
        return renderAndSet(conversionContext, renderer, property, false);
    }

    /**
     * Always performs a render of the property, no matter if the value has been
     * rendered before.
     *
     * @param conversionContext
     *            the context of the conversion.
     * @param renderer
     *            performs the rendering.
     * @param property
     *            the property to render the value of.
     * @return the rendered value, or the original value if the property is a
     *         plain-literal.
     */
    public String rerenderAndSet(ConversionContext conversionContext, FragmentRenderer renderer,
            DocumentProperty property) {
        return renderAndSet(conversionContext, renderer, property, true);
    }

    private String renderAndSet(ConversionContext conversionContext, FragmentRenderer renderer,
            DocumentProperty property, boolean forceRerender) {
        // Plain literals are never rendered: the original value is returned and no field changes.
        if (DocumentPropertyValueType.isNotPlainLiteral(type)) {
            // Reuse the cached rendering unless caching is disabled or a blank result may be incomplete.
            if (!forceRerender && !CopyConversionContextHelper.isForceRerender(conversionContext)
                    && renderedValue != null) {
                // A blank cached result is reused only if the value was not delegated and the
                // original holds no structured macro; for example, a blank rendering of an
                // original containing <ac:structured-macro is rendered again.
                boolean normalizedRenderedValueIsBlank = StringUtils.isBlank(normalizedRenderedValue);
                if (!property.hasControl("no-render-cache")
                        && (!normalizedRenderedValueIsBlank || !valueIsDelegated)
                        && (!normalizedRenderedValueIsBlank || !containsMacro(originalValue))) {
                    return renderedValue;
                }
            }

            try {
                final RenderResult result = renderWithRetry(conversionContext, renderer, property);
                // The delegated flag follows each fresh render, but the delegated control is only
                // ever added here, never removed when a later render is not delegated.
                valueIsDelegated = result.isDelegated();

                if (valueIsDelegated) {
                    controls.add("delegated");
                }

                // The original is reloaded from the property and every derived form is recomputed
                // in this order, so the normalized rendered value is parsed from the new controls,
                // original and rendered value together.
                originalValue = property.getOriginalValue();
                normalizedOriginalValue = Utils.normalizeOriginalValue(originalValue);
                renderedValue = result.getRenderedValue();
                normalizedRenderedValue = NormalizedRenderedValueParser.toText(controls, originalValue, renderedValue);
                renderedTransclusionReferences = StringUtils.trimToNull(result.getRenderedReferencesAsString());
                renderedNameReferences = result.getRenderedNames();
                return renderedValue;
            } catch (final Exception e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Render and set property: " + e.getMessage());
                }
                renderedValue = "???" + (property != null ? property.getName() : "N/A") + "???";
                return renderedValue;
            }
        } else {
            return originalValue;
        }
    }

    /**
     * A plain substring check for the storage-format macro tag.
     */
    private boolean containsMacro(String value) {
        return value != null && value.contains("<ac:structured-macro");
    }

    /**
     * Renders the value and returns the normalized rendered value of the
     * property.
     *
     * @param conversionContext
     *            the context of the conversion.
     * @param renderer
     *            performs the rendering.
     * @param property
     *            the property to render the value of.
     * @return the normalized rendered value of the property.
     * @see #renderAndSet(ConversionContext, FragmentRenderer, DocumentProperty)
     * @see DocumentProperty#getNormalizedRenderedValue()
     */
    public String renderAndSetReturnNormalized(ConversionContext conversionContext, FragmentRenderer renderer,
            DocumentProperty property) {
        // Returns the property's normalized rendered value rather than this instance's field,
        // after this instance has been rendered.
        renderAndSet(conversionContext, renderer, property);
        return property.getNormalizedRenderedValue();
    }

    /**
     * Tries the raw original first; on an XhtmlException it renders an HTML-encoded copy once and,
     * if that succeeds, adopts the encoded copy and its normalization as the new original.
     */
    private RenderResult renderWithRetry(ConversionContext conversionContext, FragmentRenderer renderer,
            DocumentProperty property) throws XMLStreamException, XhtmlException {
        RenderResult result;
        try {
            result = renderer.render(conversionContext, originalValue, property);
        } catch (final XhtmlException e) {
            final String newOriginalValue = EncodingUtils.htmlEncode(originalValue);
            try {
                result = renderer.render(conversionContext, newOriginalValue, property);
                originalValue = newOriginalValue;
                normalizedOriginalValue = Utils.normalizeOriginalValue(newOriginalValue);
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Corrected unencoded value for {}: {}", property, newOriginalValue);
                }
            } catch (final XhtmlException e2) {
                throw e;
            }
        }
        return result;
    }

    /**
     * Forces the rendering of the property. On failure the original value is
     * returned as the result.
     *
     * @param conversionContext
     *            the context of the conversion.
     * @param renderer
     *            performs the rendering.
     * @param property
     *            the property to render the value of.
     * @return the result of the rendering.
     */
    public RenderResult render(ConversionContext conversionContext, FragmentRenderer renderer,
            DocumentProperty property) {
        // Unlike renderAndSet, the rendered result is not stored on this instance; only an encoded
        // original from a successful retry is kept.
        RenderResult result;
        try {
            result = renderWithRetry(conversionContext, renderer, property);
        } catch (final Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("force render property: " + e.getMessage(), e);
            }
            // The fallback result carries the original value in both arguments of createResult.
            result = RenderResult.createResult(originalValue, originalValue);
        }

        return result;
    }

    /**
     * Recreates the transient cache map; the element caches and the type enum are refilled lazily
     * by their getters instead.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        this.parsedValues = new HashMap<String, Comparable<?>>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DocumentPropertyValue that = (DocumentPropertyValue) o;
        // Only the normalized rendered field counts, so values differing in original markup,
        // controls or type are equal when this field matches, including when both are null.
        return Objects.equals(normalizedRenderedValue, that.normalizedRenderedValue);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent.
        return Objects.hash(normalizedRenderedValue);
    }

    @Override
    public int compareTo(DocumentPropertyValue object) {
        // With nullGreater set to true, a null normalized rendered value sorts after any non-null
        // one, and two nulls compare as equal.
        final int result = ObjectUtils.compare(normalizedRenderedValue, object.normalizedRenderedValue, true);
        return result;
    }

    @Override
    public String toString() {
        // Multi-line debugging form; the arrow marks the line with the normalized rendered value.
        return "    Normalized Original Value: " + Objects.toString(normalizedOriginalValue) + "\n"
                + "    Original Value: " + originalValue + "\n"
                + " => Normalized Rendered Value: " + Objects.toString(normalizedRenderedValue) + "\n"
                + "    " + Objects.toString(renderedValue);
    }
}
