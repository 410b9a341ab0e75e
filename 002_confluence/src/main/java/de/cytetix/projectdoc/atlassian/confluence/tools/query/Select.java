/*
 * Holds the properties chosen for output and the keys of properties selected silently. The
 * selected properties are either parsed from a comma-separated string or given as a ready list,
 * and the getters return both lists as held.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.query;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A selection of properties from a projectdoc results set.
 */
public class Select
{
    // ********************************* Fields ***********************************

    /**
     * The property keys in valid select syntax.
     */
    private final List<SelectedProperty> select;

    /**
     * The keys of properties selected silently.
     */
    private final List<String> silentSelect;

    // ***************************** Constructors *********************************

    public Select(final String commaSeparatedSelect,
            final List<String> silentSelect, final String nameName)
    {
        // A null select string gives an empty list. Otherwise the trimmed string is split with
        // Utils.SPLIT_PATTERN, and the parts are parsed against nameName.
        this.select = commaSeparatedSelect != null ? SelectedProperty.fromString(
                nameName,
                Arrays.asList(
                        Utils.SPLIT_PATTERN.split(Utils.trim(commaSeparatedSelect)))) : new ArrayList<SelectedProperty>(
                0);
        // The silent list is stored as passed, so it may be null; toString tolerates that.
        this.silentSelect = silentSelect;
    }

    /**
     * Both lists are stored as given, without copying, so later changes through the caller's
     * references show up here.
     */
    public Select(final List<SelectedProperty> select,
            final List<String> silentSelect)
    {
        this.select = select;
        this.silentSelect = silentSelect;
    }

    // ******************************** Methods ***********************************

    public List<SelectedProperty> getSelect()
    {
        return select;
    }

    public List<String> getSilentSelect()
    {
        return silentSelect;
    }

    /**
     * Appends " (silent: ...)" only when the silent list is non-null and non-empty. For example, a
     * silent list of [b] adds " (silent: [b])" after the select list, while an empty list adds
     * nothing.
     */
    @Override
    public String toString()
    {
        return select
                + ((silentSelect != null && !silentSelect.isEmpty()) ? " (silent: "
                        + silentSelect + ')' : "");
    }
}
