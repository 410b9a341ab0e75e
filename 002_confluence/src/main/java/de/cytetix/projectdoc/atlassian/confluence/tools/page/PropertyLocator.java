/*
 * Describes where a property row is placed in a properties table and how it is placed there, using
 * a Position and a reference property name. Positions are parsed from their string ids, and a
 * blank id defaults to REPLACE_OR_ADD. insertRelativeTo has a PropertyLineHandler build the new
 * row and find the reference row. It then prepends, appends, inserts beside, replaces, merges
 * into, or deletes according to the position. matches tests a table row against the reference name
 * by its header cells.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.google.common.base.Objects;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.property.PropertyLineHandler;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Specifies the location of a property to be transformed.
 */
public class PropertyLocator {
    /**
     * Each constant carries the id used in text form. That id is what from() matches and what
     * toString() returns.
     */
    public enum Position {
        @SuppressWarnings("UnusedDeclaration") BEFORE("before"),
        @SuppressWarnings("UnusedDeclaration") AFTER("after"),
        @SuppressWarnings("UnusedDeclaration") REPLACE("replace"),
        @SuppressWarnings("unused") MERGE("merge"),
        @SuppressWarnings("UnusedDeclaration") REPLACE_VALUES("replace-values"),
        @SuppressWarnings("UnusedDeclaration") MERGE_VALUES("merge-values"),
        @SuppressWarnings("UnusedDeclaration") FIRST("first"),
        @SuppressWarnings("UnusedDeclaration") LAST("last"),
        REPLACE_OR_ADD("replace-or-add"),
        @SuppressWarnings("UnusedDeclaration") DELETE("delete"),
        @SuppressWarnings("UnusedDeclaration") DELETE_VALUES("delete-values");

        private final String id;

        Position(final String id) {
            this.id = id;
        }

        /**
         * Matching is exact and case-sensitive. An unknown id throws, and a null string throws
         * NullPointerException from equals.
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

        /**
         * A null, empty or whitespace-only id gives REPLACE_OR_ADD. For example, "before" gives
         * BEFORE, while "Before" throws IllegalArgumentException.
         */
        public static Position toPosition(final String position)
                throws IllegalArgumentException {
            return StringUtils.isBlank(position)
                    ? Position.REPLACE_OR_ADD
                    : Position.from(position);
        }

        @Override
        public String toString() {
            return id;
        }

        /**
         * These are the positions that add a new row without removing any existing row.
         */
        public boolean isAdding() {
            return this == BEFORE || this == AFTER || this == FIRST || this == LAST;
        }
    }

    /**
     * hasName() treats a blank name as no reference. hasName(String) compares exactly and
     * null-safely through Guava's Objects.equal.
     */
    public static final class PropertyRef {
        private final String name;

        public PropertyRef(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean hasName() {
            return StringUtils.isNotBlank(name);
        }

        public boolean hasName(final String name) {
            return Objects.equal(this.name, name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Position position;
    private final PropertyRef propertyRef;

    /**
     * Uses REPLACE_OR_ADD, so the row replaces the named property or is appended if that property
     * is absent.
     */
    public PropertyLocator(final String refPropertyName) {
        this(Position.REPLACE_OR_ADD, new PropertyRef(refPropertyName));
    }

    public PropertyLocator(final PropertyRef propertyRef) {
        this(Position.REPLACE_OR_ADD, propertyRef);
    }

    /**
     * The position text goes through toPosition, so an unknown id throws IllegalArgumentException
     * here.
     */
    public PropertyLocator(final String position,
                           final String referenceProperty) {
        this(Position.toPosition(position), new PropertyRef(referenceProperty));
    }

    public PropertyLocator(final Position position,
                           final PropertyRef propertyRef) {
        this.position = position;
        this.propertyRef = propertyRef;
    }

    /**
     * Turns REPLACE_OR_ADD into plain REPLACE and keeps the reference, and returns any other
     * locator unchanged. With REPLACE, a missing reference row makes insertRelativeTo return false
     * instead of appending.
     */
    public static PropertyLocator filterReplaceToReplaceToAdd(final PropertyLocator locator) {
        if (Position.REPLACE_OR_ADD != locator.position) {
            return locator;
        }

        return new PropertyLocator(Position.REPLACE, locator.propertyRef);
    }

    public Position getPosition() {
        return position;
    }

    /**
     * Returns true when the table was changed. It returns false only when the reference row is
     * missing and the position is not FIRST, LAST or REPLACE_OR_ADD.
     */
    @SuppressFBWarnings({"SF_SWITCH_FALLTHROUGH"})
    public boolean insertRelativeTo(final Element propertiesTableElement,
                                    final PropertyLineHandler propertyLineHandler) {
        // Without a non-blank reference name, the handler supplies a reference to the property
        // itself.
        final PropertyRef ref = calcReference(propertyLineHandler);
        final Element propertyElement = propertyLineHandler.createTableLine(propertiesTableElement, position, ref);

        // FIRST and LAST ignore the reference row, so they never look it up.
        switch (position) {
            case FIRST:
                propertiesTableElement.prependChild(propertyElement);
                break;
            case LAST:
                propertiesTableElement.appendChild(propertyElement);
                break;
            default:
                final Element referencePropertyElement =
                        propertyLineHandler.getPropertyIn(propertiesTableElement, ref);
                if (referencePropertyElement != null) {
                    switch (position) {
                        // Only the reference row is removed. The newly created row is discarded.
                        case DELETE:
                            referencePropertyElement.remove();
                            break;
                        case BEFORE:
                            referencePropertyElement.before(propertyElement);
                            break;
                        // Falls through on purpose, so that after empty cells of the new row are
                        // filled from the reference row, the merged row takes the reference row's
                        // place.
                        case MERGE:
                            mergeFromSourceIntoTarget(propertyLineHandler, referencePropertyElement, propertyElement);
                        // The new row is inserted before the reference row and the reference row
                        // is removed, so the new row keeps the same place in the table.
                        case REPLACE_VALUES:
                        case MERGE_VALUES:
                        case DELETE_VALUES:
                        case REPLACE:
                        case REPLACE_OR_ADD:
                            referencePropertyElement.before(propertyElement);
                            referencePropertyElement.remove();
                            break;
                        // Only AFTER arrives here, because FIRST and LAST were handled in the
                        // outer switch.
                        default:
                            referencePropertyElement.after(propertyElement);
                            break;
                    }

                    return true;
                }

                // The reference row was not found. REPLACE_OR_ADD falls back to appending, while
                // every other position, DELETE included, leaves the table unchanged.
                switch (position) {
                    case REPLACE_OR_ADD:
                        propertiesTableElement.appendChild(propertyElement);
                        return true;
                    default:
                        return false;
                }
        }

        return true;
    }

    /**
     * Prefers the locator's own named reference, otherwise asks the handler for a self reference.
     */
    private PropertyRef calcReference(final PropertyLineHandler propertyLineHandler) {
        if (this.propertyRef != null && this.propertyRef.hasName()) {
            return this.propertyRef;
        }

        final PropertyRef ref = propertyLineHandler.createPropertySelfReference();
        return ref;
    }

    /**
     * source is the existing reference row and target is the new row. Rows with differing td
     * counts are left unmerged. For a specification only the first cell is merged, otherwise every
     * cell is merged by index. For example, target cells ["", "x"] and source ["a", "b"] give
     * ["a", "x"].
     */
    private void mergeFromSourceIntoTarget(final PropertyLineHandler propertyLineHandler,
                                           final Element source, final Element target) {
        final Elements sourceTds = source.getElementsByTag("td");
        final Elements targetTds = target.getElementsByTag("td");
        final int sourceSize = sourceTds.size();
        if (targetTds.size() != sourceSize) {
            return;
        }

        if (propertyLineHandler.isSpecification()) {
            mergeValuesIntoTarget(sourceTds, targetTds, 0);
        } else {
            for (int i = 0; i < sourceSize; i++) {
                mergeValuesIntoTarget(sourceTds, targetTds, i);
            }
        }
    }

    private void mergeValuesIntoTarget(final Elements sourceTds, final Elements targetTds, final int i) {
        final Element sourceElement = sourceTds.get(i);
        final Element targetElement = targetTds.get(i);

        // The target cell keeps its own content unless EmptyPageBodyHelper.hasText reports it has
        // no text. Only then is the source cell's HTML copied in.
        if (!EmptyPageBodyHelper.hasText(targetElement)) {
            targetElement.html(sourceElement.html());
        }
    }

    /**
     * True if any th in the row has text exactly equal to the reference name. It is always false
     * when the locator has no non-blank reference name.
     */
    public boolean matches(final Element propertyElement) {
        if (this.propertyRef != null && this.propertyRef.hasName()) {
            for (final Element th : propertyElement.getElementsByTag("th")) {
                if (this.propertyRef.hasName(th.text())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * For example, BEFORE with reference "Name" gives "before 'Name'".
     */
    @Override
    public String toString() {
        return position + " '" + propertyRef + '\'';
    }
}
