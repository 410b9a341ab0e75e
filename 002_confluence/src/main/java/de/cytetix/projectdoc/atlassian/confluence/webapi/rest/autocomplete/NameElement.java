/*
 * Holds one autocomplete hit: the page and space it came from, its title, doctype and name, and
 * the matched property in three forms. create keeps the property text as the label, a lower-cased
 * copy as the value, and that value without whitespace as the id. It rejects input that has any
 * blank part. Equality, hashing and natural order use only the label, so hits from different pages
 * with the same property text count as one, while CASE_INSENSITIVE_ORDER sorts by the lower-cased
 * value.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A name element is the result of the autocomplete query.
 */
public final class NameElement implements Comparable<NameElement>
{
    // ********************************* Fields *********************************

    // --- constants ------------------------------------------------------------

    public static final Comparator<NameElement> CASE_INSENSITIVE_ORDER =
            new IgnoreCaseComparator();

    // --- members --------------------------------------------------------------

    private final String pageId;

    private final String spaceKey;

    private final String title;
    private final String doctype;
    private final String name;

    private final String id;
    private final String label;

    private final String value;

    // ****************************** Inner Classes *****************************

    // --- IgnoreCaseComparator -------------------------------------------------

    /**
     * Comparator that compares ignoring the case.
     */
    public static final class IgnoreCaseComparator implements Comparator<NameElement>,
            Serializable
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(final NameElement o1, final NameElement o2)
        {
            // Because create lower-cases value with the English locale, comparing values orders
            // labels without regard to case; for example "apple" (from "Apple") sorts before
            // "banana".
            return o1.value.compareTo(o2.value);
        }

        /**
         * Deserialization returns the shared CASE_INSENSITIVE_ORDER instance instead of a new
         * comparator object.
         */
        private Object readResolve()
        {
            return CASE_INSENSITIVE_ORDER;
        }
    }

    // ****************************** Initializer *******************************

    private NameElement(final String pageId, final String spaceKey,
                        final String title, final String doctype,
                        final String name,
                        final String id, final String label, final String value)
    {
        this.spaceKey = spaceKey;

        this.title = title;
        this.doctype = doctype;
        this.name = name;
        this.pageId = pageId;

        this.id = id;
        this.label = label;
        this.value = value;
    }

    // ********************************* Methods ********************************

    public static NameElement create(final String pageId,
                                     final String spaceKey, final String title,
                                     final String doctype, final String name,
                                     final String property)
    {
        // Returns null rather than throwing when any argument is null, empty or only whitespace,
        // so callers must check the result for null.
        if (StringUtils.isAnyBlank(pageId, spaceKey, title, doctype, name,
                property))
        {
            return null;
        }

        // Example: property "My Topic" gives value "my topic", id "mytopic" and label "My Topic".
        final String value = property.toLowerCase(Locale.ENGLISH);
        final String id = StringUtils.deleteWhitespace(value);
        return new NameElement(pageId, spaceKey, title, doctype, name, id,
                property, value);
    }

    public String getSpaceKey()
    {
        return spaceKey;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    public String getPageId()
    {
        return pageId;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDoctype()
    {
        return doctype;
    }

    public String getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * The copy keeps the label, so it is still equal to the original.
     */
    public NameElement removeSpaceKey()
    {
        // the constructor is used since create rejects a blank page ID and space key
        return new NameElement(null, null, title, doctype, name, id, label,
                value);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        NameElement that = (NameElement) o;
        // Only the label counts; page ID, space key, title, doctype and name are ignored, which is
        // what lets QueryType drop repeated property values.
        return label.equals(that.label);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(label);
    }

    @Override
    public int compareTo(NameElement o)
    {
        return label.compareTo(o.label);
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this,
                ToStringStyle.MULTI_LINE_STYLE, false);
    }
}
