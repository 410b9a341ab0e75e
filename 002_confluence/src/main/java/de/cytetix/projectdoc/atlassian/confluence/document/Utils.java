/*
 * Static helpers for projectdoc property strings: splitting comma- or character-separated lists
 * into arrays, lists, sets, Long and ContentId lists, parsing id=value assignments, trimming that
 * also strips non-breaking spaces, and normalizing names and values. All splitting goes through
 * splitBy, which trims each token with the custom trim below. normalizeOriginalValue chains the
 * other helpers: it strips placeholder elements, returns other storage markup as it is, tries date
 * normalization, and falls back to normalizeRenderedValue. The only shared state is the
 * precompiled patterns.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.api.model.content.id.ContentId;

import de.cytetix.projectdoc.atlassian.confluence.tools.parser.ConfluenceDateParser;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlToText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public final class Utils {
    /**
     * Group 1 captures the text before a placeholder element back to the previous '<', and group 2
     * the text after it up to the next '<'. The placeholder body must be non-empty, so an empty
     * placeholder element does not match.
     */
    private static final Pattern AC_PLACEHOLDER_MATCHER = Pattern.compile(
            "([^<]*)<ac:placeholder[^>]*>[^<]+</ac:placeholder>([^<]*)",
            Pattern.DOTALL);

    /**
     * Whitespace around each comma is consumed, so "a , b" yields "a" and "b". Like any
     * Pattern.split, trailing empty tokens are dropped, but ",a" still yields a leading empty
     * token.
     */
    public static final Pattern SPLIT_PATTERN = Pattern.compile("\\s*,\\s*");

    private Utils() {
        // prevent instantiation.
    }

    public static String toCommaList(@Nullable final List<?> values) {
        return toCommaCollection(values);
    }

    /**
     * Returns "" for null or empty input. Elements are appended through String.valueOf, so a null
     * element becomes "null". The trailing ", " is cut off, e.g. [1, 2] gives "1, 2".
     */
    public static String toCommaCollection(@Nullable final Collection<?> values) {
        final StringBuilder buffer = new StringBuilder(64);

        if (values != null && !values.isEmpty()) {
            for (final Object value : values) {
                buffer.append(value).append(", ");
            }

            buffer.setLength(buffer.length() - 2);
        }

        return buffer.toString();
    }

    // **********************************************************************************************
    // * S P L I T T I N G
    // **********************************************************************************************

    public static String[] splitByWhitespaceOrComma(final String listOfValues) {
        // A leading separator produces an empty first token, e.g. " a,b" gives "", "a", "b".
        return listOfValues.split("[\\s,]+");
    }

    public static String[] splitByComma(final String value) {
        return splitByComma(value, true);
    }

    public static List<String> splitByCommaToList(final String value) {
        if (StringUtils.isBlank(value)) {
            return new ArrayList<String>(0);
        }

        // The string length is an upper bound on the token count, so the list never grows.
        final List<String> list = new ArrayList<String>(value.length());
        splitByCommaTo(value, list);

        return list;
    }

    public static Set<String> splitByCommaToSet(final String value) {
        if (StringUtils.isBlank(value)) {
            return new HashSet<String>(0);
        }

        // Duplicates collapse and the input order is not kept.
        final Set<String> set = new HashSet<String>();
        splitByCommaTo(value, set);

        return set;
    }

    public static void splitByCommaTo(final String value,
                                      final Collection<String> collection) {
        if (StringUtils.isNotBlank(value)) {
            for (final String element : splitByComma(value, true)) {
                collection.add(element);
            }
        }
    }

    public static List<Long> splitByCommaToLongList(final String value) throws NumberFormatException {
        if (StringUtils.isBlank(value)) {
            return new ArrayList<Long>(0);
        }

        final List<Long> list = new ArrayList<Long>(value.length());
        for (final String element : splitByComma(value, true)) {
            // A token that is not a number, including an empty token from "a,,b", throws and
            // aborts the whole list.
            final Long longValue = Long.valueOf(element);
            list.add(longValue);
        }

        return list;
    }

    public static List<ContentId> splitByCommaToContentIdList(final String value) throws NumberFormatException {
        if (StringUtils.isBlank(value)) {
            return new ArrayList<ContentId>(0);
        }

        final List<ContentId> list = new ArrayList<ContentId>(value.length());
        for (final String element : splitByComma(value, true)) {
            final ContentId contentId = ContentId.valueOf(element);
            list.add(contentId);
        }

        return list;
    }

    public static String[] splitByComma(final String value,
                                        final boolean trim) {
        return splitBy(value, SPLIT_PATTERN, trim);
    }

    // --- generic ----------------------------------------------------------------

    public static String[] splitByChar(final String value, final char character) {
        // Quoting makes regex metacharacters such as '.' or '|' split literally. A new pattern is
        // compiled on every call.
        final String quoted = Pattern.quote(String.valueOf(character));
        final Pattern splitPattern = Pattern.compile("\\s*" + quoted + "\\s*");
        return splitBy(value, splitPattern);
    }

    public static String[] splitBy(final String value,
                                   final Pattern splitPattern) {
        return splitBy(value, splitPattern, true);
    }

    public static String[] splitBy(final String value, final Pattern splitPattern,
                                   final boolean trim) {
        // Returning early for null, empty or whitespace-only input keeps null away from
        // Pattern.split. A string of only non-breaking spaces is not blank here and is trimmed to
        // "" below.
        if (StringUtils.isBlank(value)) {
            return new String[0];
        }

        final String[] tokens = splitPattern.split(value);
        if (trim) {
            for (int i = tokens.length - 1; i >= 0; i--) {
                final String normalizedToken = trim(tokens[i]);
                tokens[i] = normalizedToken;
            }
        }

        return tokens;
    }

    // **********************************************************************************************
    // * A S S I G N M E N T S
    // **********************************************************************************************

    public static final class Assignment {
        private final String id;

        private final String value;

        private Assignment(final String id, final String value) {
            // String.trim strips only characters up to U+0020, so non-breaking spaces around the
            // id or value remain.
            this.id = id.trim();
            this.value = value.trim();
        }

        public String getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return id + '=' + value;
        }
    }

    /**
     * Input "a=1, b" gives the assignments a=1 and b= (empty value). Blank input gives an empty
     * list.
     */
    public static List<Assignment> splitAssignments(final String assignmentsString) {
        final String[] assignmentStrings = splitByComma(assignmentsString);
        final List<Assignment> assignments = new ArrayList<Assignment>(assignmentStrings.length);
        for (final String assignmentString : assignmentStrings) {
            final Assignment assignment = splitAssignment(assignmentString);
            assignments.add(assignment);
        }

        return assignments;
    }

    public static Assignment splitAssignment(final String assignmentString) {
        return splitAssignment(assignmentString, '=');
    }

    public static Assignment splitAssignment(final String assignmentString, final char splitChar) {
        final int index = assignmentString.indexOf(splitChar);

        // The id must be non-empty. For "=x" the separator is at index 0, so the whole string "=x"
        // becomes the id with an empty value, as does a string without a separator.
        if (index > 0) {
            return splitAssignment(assignmentString, index);
        } else {
            final Assignment assignment = new Assignment(assignmentString, "");
            return assignment;
        }
    }

    @Nullable
    public static Assignment splitAssignmentOrNull(final String assignmentString) {
        // Same split rule as splitAssignment, but it returns null instead of the whole-string
        // fallback.
        final int index = assignmentString.indexOf('=');

        if (index > 0) {
            return splitAssignment(assignmentString, index);
        }

        return null;
    }

    private static Assignment splitAssignment(final String assignmentString,
                                              final int index) {
        // For "a=b" the index is 1 and the limit is 2, so the first branch gives a and b. For "a="
        // the index equals the limit, so the value is empty.
        final int limit = assignmentString.length() - 1;

        if (index < limit) {
            final Assignment assignment = new Assignment(assignmentString.substring(0, index),
                                                         assignmentString.substring(index + 1));
            return assignment;
        } else if (index <= limit) {
            final Assignment assignment = new Assignment(assignmentString.substring(0, index), "");
            return assignment;
        } else {
            return null;
        }
    }

    // **********************************************************************************************
    // * B L A N K S A N D W H I T E S P A C E
    // **********************************************************************************************

    public static String trim(final String input) {
        // Null stays null and blank input becomes "". Otherwise the string is scanned from both
        // ends over whitespace and non-breaking spaces, and end becomes exclusive once it is
        // incremented on the first kept character.
        if (input == null) {
            return null;
        }

        if (StringUtils.isBlank(input)) {
            return StringUtils.EMPTY;
        }

        final int length = input.length();

        // left
        int start;
        for (start = 0; start < length; start++) {
            final char ch = input.charAt(start);
            if (!isWhitespaceOrSimilar(ch)) {
                break;
            }
        }

        // right
        final int lastIndex = length - 1;
        int end;
        for (end = lastIndex; end > start; end--) {
            final char ch = input.charAt(end);
            if (!isWhitespaceOrSimilar(ch)) {
                end++;
                break;
            }
        }

        // When nothing is stripped, the same instance is returned.
        if (start == 0 && end == length) {
            return input;
        }

        if (end <= start) {
            if (end == start) {
                return String.valueOf(input.charAt(start));
            } else {
                return StringUtils.EMPTY;
            }
        }

        return input.substring(start, end);
    }

    public static boolean isWhitespaceOrSimilar(final char character) {
        // Character.isWhitespace does not treat these non-breaking spaces as whitespace, so they
        // are added explicitly.
        return Character.isWhitespace(character) || isNonBreakingSpace(character);
    }

    /**
     * Checks, if the given character is part of a well known set of
     * non-breakable space characters.
     *
     * @param character the character to check.
     * @return {@code true}, if the character is a non-breakable space.
     */
    public static boolean isNonBreakingSpace(final char character) {
        return '\u00A0' == character ||
                '\u2007' == character ||
                '\u202F' == character;
    }

    public static String getNonBreakingSpacesString() {
        return NBSP_STRING;
    }

    private static final String NBSP_STRING = "\u00A0\u2007\u202F";

    public static String replaceNbsp(final String value) {
        // Each of the three characters maps by position to one of the three spaces.
        // StringUtils.replaceChars returns null for null input.
        return StringUtils.replaceChars(value, getNonBreakingSpacesString(), "   ");
    }

    // ********************************************************************************
    // +++ Normalization +++
    // ********************************************************************************

    public static String normalizePropertyName(final String name) {
        // All whitespace is deleted and '>' becomes '_', e.g. "Parent > Name" gives "Parent_Name".
        final String normalized = StringUtils.deleteWhitespace(name).replace('>', '_');
        return normalized;
    }

    public static String normalizeRenderedValue(final String value) {
        // Null or empty input comes back unchanged. Otherwise markup is turned into text, entities
        // are decoded, and the result is trimmed.
        if (StringUtils.isEmpty(value)) {
            return value;
        }

        final HtmlToText helper = new HtmlToText();
        final String normalized = helper.toText(value);

        final String unescaped = EncodingUtils.htmlDecode(normalized);
        final String trimmed = trim(unescaped);

        return trimmed;
    }

    public static String normalizeTextInputValue(final String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }

        // Unlike normalizeRenderedValue, no markup is converted. The input is only decoded,
        // non-breaking spaces become plain spaces, and the result is trimmed.
        final String unescaped = EncodingUtils.htmlDecode(value);
        final String dechared = replaceChars(unescaped);
        final String trimmed = trim(dechared);
        return trimmed;
    }

    @Nullable
    public static String replaceChars(@Nullable final String value) {
        return replaceNbsp(value);
    }

    public static String normalizeOriginalValue(final String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }

        String normalized = value;

        // Placeholders are removed first. Any remaining "<ac:" markup is returned as is, skipping
        // date parsing and text conversion.
        if (normalized.contains("<ac:placeholder ")) {
            normalized = extinct(AC_PLACEHOLDER_MATCHER, normalized);
        }
        if (normalized.contains("<ac:")) {
            return normalized;
        }

        // A non-null normalized date takes precedence over the plain text normalization.
        final String normalizedDate = ConfluenceDateParser.parseNormalizedOriginalValue(normalized);
        if (normalizedDate != null) {
            return normalizedDate;
        }

        return normalizeRenderedValue(normalized);
    }

    // Removes the placeholder elements, keeping only the text around them.
    private static String extinct(final Pattern pattern, final String value) {
        final StringBuilder buffer = new StringBuilder(value.length());
        final Matcher matcher = pattern.matcher(value);
        // Only the captured groups are appended, and blank groups are skipped. So "Due
        // <ac:placeholder>x</ac:placeholder> soon" gives "Due  soon", and input with no matching
        // placeholder gives "".
        while (matcher.find()) {
            final String item1 = matcher.group(1);
            final String item2 = matcher.group(2);

            if (StringUtils.isNotBlank(item1)) {
                buffer.append(item1);
            }
            if (StringUtils.isNotBlank(item2)) {
                buffer.append(item2);
            }
        }

        final String normalized = buffer.toString();
        return normalized;
    }
}
