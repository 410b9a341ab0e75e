/*
 * Records what property cleaning changed on one page, one item per property, and can be serialized
 * to XML through JAXB. A caller starts an item with createPropertyNameClean. It then adds control
 * and value changes with addPropertyControlClean and addPropertyValueClean, which only act while a
 * current item exists. finishItem moves the current item into the list of issues. toString renders
 * the finished items as a JSON-like list.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.atlassian.confluence.pages.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@XmlRootElement
public final class PropertyCleanerReport {
    @XmlElement(name = "page-id")
    private final long pageId;

    @XmlElement(name = "page")
    private final String pageReference;

    @XmlElement(name = "page-title")
    private final String pageTitle;

    /**
     * Holds only finished items that had data. The unfinished current item is kept apart until
     * finishItem accepts it.
     */
    @XmlElementWrapper(name = "issues")
    @XmlElement(name = "issue")
    private final List<PropertyCleanerReportItem> items = new ArrayList<>(32);

    /**
     * Excluded from XML output. It is non-null from createPropertyNameClean until a finishItem
     * call finds it has data.
     */
    @XmlTransient
    private PropertyCleanerReportItem currentItem;

    public PropertyCleanerReport(final Page page) {
        this.pageId = page.getId();
        final String title = page.getDisplayTitle();
        // Combines the space key and title, for example space "DOC" and title "Home" give
        // "DOC:Home".
        this.pageReference = page.getSpaceKey() + ':' + title;
        this.pageTitle = title;
    }

    /**
     * Used when no page is known, so the page id is 0 and both texts are "unspecified".
     */
    public PropertyCleanerReport() {
        this.pageId = 0;
        this.pageReference = "unspecified";
        this.pageTitle = "unspecified";
    }

    /**
     * An item without data is neither stored nor cleared. It stays current, keeps taking add
     * calls, and is replaced by the next createPropertyNameClean. A stored item clears
     * currentItem, so later add calls are ignored until a new item starts.
     */
    public void finishItem() {
        if (currentItem != null && currentItem.hasData()) {
            items.add(currentItem);
            currentItem = null;
        }
    }

    @XmlRootElement
    public static final class PropertyCleanerReportItem {
        @XmlElement(name = "property-name")
        private String propertyName;

        @XmlElement(name = "original-name")
        private String originalName;

        @XmlElement(name = "cleaned-name")
        private String cleanedName;

        @XmlElement(name = "original-value")
        private String originalValue;

        @XmlElement(name = "cleaned-value")
        private String cleanedValue;

        @XmlElement(name = "original-controls")
        private String originalControls;

        @XmlElement(name = "cleaned-controls")
        private String cleanedControls;

        public PropertyCleanerReportItem() {
            // used by JAXB
        }

        public PropertyCleanerReportItem(final String propertyName) {
            this.propertyName = propertyName;
        }

        /**
         * Only the original fields are checked. These are set only when valuesAreDifferent
         * accepted a change, so an item that recorded no actual change is dropped by finishItem.
         */
        public boolean hasData() {
            return StringUtils.isNotBlank(originalName)
                    || StringUtils.isNotBlank(originalValue)
                    || StringUtils.isNotBlank(originalControls);
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                    .append("propertyName", propertyName)
                    .append("originalName", originalName)
                    .append("cleanedName", cleanedName)
                    .append("originalValue", originalValue)
                    .append("cleanedValue", cleanedValue)
                    .append("originalControls", originalControls)
                    .append("cleanedControls", cleanedControls).toString();
        }

    }

    public boolean hasCurrentItem() {
        return currentItem != null;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces any current item, even one that finishItem has not stored yet. The name change is
     * kept only if the two texts really differ.
     */
    public void createPropertyNameClean(
            final String propertyName,
            final String originalValue,
            final String cleanedValue) {
        currentItem = new PropertyCleanerReportItem(propertyName);
        if (valuesAreDifferent(originalValue, cleanedValue)) {
            currentItem.originalName = originalValue;
            currentItem.cleanedName = cleanedValue;
        }
    }

    /**
     * A change counts only if both texts are non-blank and unequal. For example, "<b>Name</b>" to
     * "Name" gives true, "Name" to "Name" gives false, and "" to "Name" gives false because the
     * original is blank.
     */
    private static boolean valuesAreDifferent(String originalValue, String cleanedValue) {
        return !Objects.equals(originalValue, cleanedValue)
                && StringUtils.isNotBlank(originalValue)
                && StringUtils.isNotBlank(cleanedValue);
    }

    public void addPropertyControlClean(final String originalValue, final String cleanedValue) {
        if (hasCurrentItem() && valuesAreDifferent(originalValue, cleanedValue)) {
            currentItem.originalControls = originalValue;
            currentItem.cleanedControls = cleanedValue;
        }
    }

    public void addPropertyValueClean(final String originalValue, final String cleanedValue) {
        if (hasCurrentItem() && valuesAreDifferent(originalValue, cleanedValue)) {
            currentItem.originalValue = originalValue;
            currentItem.cleanedValue = cleanedValue;
        }
    }

    /**
     * With two items this yields "[\n{...},\n{...}]". setLength drops the trailing ",\n" after the
     * last item.
     */
    @Override
    public String toString() {
        if (items.isEmpty()) {
            return "[]";
        }

        final StringBuilder buffer = new StringBuilder(items.size() * 128);
        buffer.append("[\n");
        for (final PropertyCleanerReportItem item : items) {
            buffer.append(item).append(",\n");
        }
        buffer.setLength(buffer.length() - 2);
        buffer.append("]");
        return buffer.toString();
    }
}
