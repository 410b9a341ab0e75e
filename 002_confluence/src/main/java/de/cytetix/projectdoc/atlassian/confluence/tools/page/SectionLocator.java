package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.google.common.base.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

/**
 * Specifies the location of a section to be transformed.
 */
public class SectionLocator {
    /**
     * Each id is the lowercase string accepted by from and returned by toString. Changing an id
     * changes the accepted input.
     */
    public enum Position {
        BEFORE("before"),
        AFTER("after"),
        /**
         * Default position when none is given; see toPosition.
         */
        REPLACE("replace"),
        DELETE("delete"),
        FIRST("first"),
        LAST("last"),
        /**
         * The section wherever it is; a new section is added at the end.
         */
        ANY("any");

        private final String id;

        Position(final String id) {
            this.id = id;
        }

        /**
         * Exact, case-sensitive match against the ids, for example "before"; a null string throws
         * NullPointerException.
         */
        public static Position from(final String string)
                throws IllegalArgumentException {
            for (final Position position : values()) {
                if (string.equals(position.id)) {
                    return position;
                }
            }

            throw new IllegalArgumentException("Unknown position: " + string);
        }

        public static Position toPosition(final String position)
                throws IllegalArgumentException {
            // A null, empty or blank string means REPLACE instead of an exception.
            return StringUtils.isBlank(position)
                    ? Position.REPLACE
                    : Position.from(position);
        }

        @Override
        public String toString() {
            return id;
        }

        /**
         * Only these positions insert a new section next to a reference or at an end; the others
         * act on an existing section.
         */
        public boolean isAdding() {
            return this == BEFORE || this == AFTER || this == FIRST || this == LAST;
        }
    }

    public static final class SectionRef {
        private final String title;

        public SectionRef(final String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public boolean hasTitle() {
            return StringUtils.isNotBlank(title);
        }

        /**
         * Null-safe equality: a null reference title equals a null argument.
         */
        public boolean hasTitle(final String title) {
            return Objects.equal(this.title, title);
        }

        @Override
        public String toString() {
            // Returns null for a reference without a title.
            return title;
        }
    }

    private final Position position;
    private final SectionRef sectionRef;

    public SectionLocator(final Position position,
                          final SectionRef sectionRef) {
        // The reference may be null; matches then returns false.
        this.position = position;
        this.sectionRef = sectionRef;
    }

    public Position getPosition() {
        return position;
    }

    /**
     * True when the title or the id parameter of the section macro equals the reference title
     * exactly; the id keeps the title a section had before it was renamed. An untitled reference
     * never matches.
     */
    public boolean matches(final Element sectionElement) {
        if (this.sectionRef != null && this.sectionRef.hasTitle()) {
            // Only direct children of the macro element are searched, so parameters of nested
            // sections never match.
            for (final Element parameter : sectionElement.children()) {
                final String name = parameter.attr("ac:name");
                if ("ac:parameter".equals(parameter.tagName())
                        && ("title".equals(name) || "id".equals(name))
                        && this.sectionRef.hasTitle(parameter.text())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // A null reference prints as 'null'.
        return position + " '" + sectionRef + '\'';
    }
}
