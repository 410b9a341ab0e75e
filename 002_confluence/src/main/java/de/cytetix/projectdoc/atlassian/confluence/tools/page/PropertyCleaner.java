package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.BrRemover;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.Unboxer;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Cleans properties of projectdoc metadata.
 */
public final class PropertyCleaner {
    // constants ==============================================================

    /**
     * Default instance that removes all common html tags.
     */
    public static final PropertyCleaner INSTANCE = new PropertyCleaner();

    // fields =================================================================

    private final BrRemover brRemover = new BrRemover();

    /**
     * Removes the configured HTML elements from value cells; used by cleanPropertyValue.
     */
    private final Unboxer unboxer;
    /**
     * An empty collection means every property name is handled; otherwise only the listed names
     * are cleaned.
     */
    private final Collection<String> propertyNames;

    private final PropertyCleanerReport report;

    // operations =============================================================

    public PropertyCleaner() {
        // No page, so the report is labelled unspecified; the empty name set makes every property
        // eligible.
        this(null, new HashSet<String>(), new Unboxer());
    }

    /**
     * Creates a cleaner for the page.
     *
     * @param page           the page to clean the properties for.
     * @param propertyNames  a list of property names. Only for those, the
     *                       property name is cleaned of unwanted html
     *                       elements.
     * @param htmlElements   the set of elements to remove.
     */
    public PropertyCleaner(final Page page,
                           final Collection<String> propertyNames,
                           final Collection<String> htmlElements) {
        this(page, propertyNames, new Unboxer(htmlElements, true));
    }

    /**
     * Creates a cleaner for the page.
     *
     * @param page           the page to clean the properties for.
     * @param propertyNames  a list of property names. Only for those, the
     *                       property name is cleaned of unwanted html
     *                       elements.
     * @param unboxer        the unboxer to remove html elements.
     */
    public PropertyCleaner(final Page page,
                           final Collection<String> propertyNames,
                           final Unboxer unboxer) {
        this.propertyNames = propertyNames;
        this.unboxer = unboxer;
        this.report = page != null
                ? new PropertyCleanerReport(page)
                : new PropertyCleanerReport();
    }

    public PropertyCleanerReport getReport() {
        return report;
    }

    /**
     * Cleans the properties table.
     *
     * @param propertiesTable   the properties table to clean.
     */
    void cleanProperties(final Element propertiesTable) {
        // Each row with a th header is one property; a row is finished in the report even when it
        // was skipped for its controls.
        for (final Element tr : propertiesTable.getElementsByTag("tr")) {
            final boolean handleProperty = handlePropertyNames(tr);
            if (!handleProperty) {
                continue;
            }

            final Elements tds = tr.getElementsByTag("td");
            // Only rows with exactly two td cells, value first and controls last, have their value
            // cleaned.
            if (tds.size() == 2) {
                final Element valueTdElement = tds.first();
                final Element controlTdElement = tds.last();
                final Collection<String> controlSet = cleanPropertyControls(controlTdElement);
                // A "preserve" control leaves the value cell untouched.
                if (!controlSet.contains("preserve")) {
                    cleanPropertyValue(valueTdElement);
                }
            }

            report.finishItem();
        }
    }

    /**
     * Rows without a header cell, such as a table with no th, are never cleaned and never
     * reported.
     */
    private boolean handlePropertyNames(final Element tr) {
        final Elements ths = tr.getElementsByTag("th");
        if (!ths.isEmpty()) {
            final Element th = ths.first();
            return cleanPropertyName(th);
        }
        return false;
    }

    /**
     * Cleans the property name of unwanted html tags.
     *
     * @param html   the raw name to clean.
     * @return the cleaned property name.
     */
    public String cleanPropertyName(String html) {
        if (ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.isDebugEnabled()) {
            ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.debug("Cleaning property name with JSoup: {}", html);
        }

        // Pretty printing is switched off so the serialized HTML keeps the original whitespace and
        // the report compares like with like.
        final Document document = Jsoup.parse(html);
        document.outputSettings().prettyPrint(false);
        final Element body = document.body();
        final String originalValueHtml = body.html();

        final String propertyName = cleanText(body, true);
        // Name and cleaned name are the same string, so the report item never records a name
        // change here; the call mainly opens a new current item.
        report.createPropertyNameClean(propertyName, originalValueHtml, propertyName);

        return propertyName;
    }

    /**
     * Cleans the property name of unwanted html tags.
     *
     * @param nameTdElement the element with the name to clean.
     * @return {@code true} if the property name is whitelisted for cleaning, {@code false} otherwise.
     */
    public boolean cleanPropertyName(final Element nameTdElement) {
        final String originalValueHtml = nameTdElement.html();
        // The cell is cleaned before the name filter is checked, although cleanText itself leaves
        // names outside the filter untouched.
        final String propertyName = cleanText(nameTdElement, true);
        // Returning false here also means no report item is opened for this row.
        if (!propertyNames.isEmpty() && !propertyNames.contains(propertyName)) {
            return false;
        }

        report.createPropertyNameClean(propertyName, originalValueHtml, propertyName);
        return true;
    }

    /**
     * Cleans a property control field.
     *
     * @param html   the raw controls to clean.
     * @return the cleaned property controls.
     */
    public String cleanPropertyControls(String html) {
        if (ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.isDebugEnabled()) {
            ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.debug("Cleaning property controls with JSoup: {}", html);
        }

        final Document document = Jsoup.parse(html);
        document.outputSettings().prettyPrint(false);
        final Element body = document.body();
        // The original HTML is only kept when a report item is open, which avoids serializing it
        // otherwise.
        final String originalValue = report.hasCurrentItem() ? body.html() : null;

        // Control text has non-breaking spaces resolved, so an nbsp-only cell does not become a
        // control name.
        final String text = cleanText(body, false, true);
        report.addPropertyControlClean(originalValue, text);

        return text;
    }

    /**
     * Cleans a property controls field.
     *
     * @param controlElement the element with the controls to clean.
     * @return the list of controls set for the property whose controls are cleaned.
     */
    public Collection<String> cleanPropertyControls(final Element controlElement) {
        // A cell whose only child is a single br counts as empty and gets no controls, and it is
        // left as it is.
        if (isWhitelisted(controlElement)) {
            return Collections.emptyList();
        }

        final String originalValue = report.hasCurrentItem() ? controlElement.html() : null;

        final String text = cleanText(controlElement, false, true);
        // Controls are a comma separated list, for example "preserve, hide" gives two entries.
        final List<String> controlSet = Arrays.asList(Utils.splitByComma(text));
        if (!controlSet.contains("preserve")) {
            report.addPropertyControlClean(originalValue, text);
        }
        return controlSet;
    }

    private boolean isWhitelisted(final Element controlElement) {
        return controlElement.children().size() == 1
                && "br".equals(controlElement.child(0).tagName());
    }

    private String cleanText(final Element tdElement, final boolean preventIfExcluded) {
        return cleanText(tdElement, preventIfExcluded, false);
    }

    /**
     * A cell with child elements is flattened to its plain text, except a name outside the filter
     * when preventIfExcluded is set. A cell with no child elements keeps its content, and only its
     * nbsp are replaced when resolveNbsp is set.
     */
    private String cleanText(final Element tdElement, final boolean preventIfExcluded, final boolean resolveNbsp) {
        final List<Element> tdChildren = tdElement.children();
        final String text = tdElement.text();
        if (tdChildren.isEmpty() || preventIfExcluded && !propertyNames.isEmpty() && !propertyNames.contains(text)) {
            if (resolveNbsp) {
                tdElement.text(EmptyPageBodyHelper.replaceNbsp(text));
            }
        } else {
            // Removing index 0 again and again drops every child node; the loop index only counts
            // how many to remove.
            for (int i = tdElement.childNodeSize() - 1; i >= 0; i--) {
                tdElement.childNode(0).remove();
            }
            // The text is read before the children are removed, so this appends the cell's former
            // text content.
            tdElement.appendText(text);
        }
        return text;
    }

    /**
     * Cleans a property value field.
     *
     * @param html   the raw value to clean.
     * @return the cleaned property value.
     */
    public String cleanPropertyValue(final String html) {
        if (ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.isDebugEnabled()) {
            ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.debug("Cleaning property value with JSoup: {}", html);
        }

        final Document document = Jsoup.parse(html);
        document.outputSettings().prettyPrint(false);
        final Element body = document.body();
        cleanPropertyValue(body);
        return body.html();
    }

    /**
     * Cleans a property value field.
     *
     * @param valueTdElement the raw value to clean.
     */
    public void cleanPropertyValue(final Element valueTdElement) {
        final boolean reportActive = report.hasCurrentItem();
        final String originalValue = reportActive ? valueTdElement.outerHtml() : null;

        // A lone br is kept as it marks an empty value; any other br handling is left to the
        // BrRemover.
        if (!BrRemover.hasSingleBr(valueTdElement)) {
            brRemover.clean(valueTdElement);
        }
        unboxer.clean(valueTdElement);

        final String cleanedValue = valueTdElement.outerHtml();
        // A value is only reported when a report item is open and the HTML really changed.
        if (reportActive && !originalValue.equals(cleanedValue)) {
            report.addPropertyValueClean(originalValue, cleanedValue);
        }
    }
}
