/*
 * Holds the parameters of one autocomplete request, and derives from the raw term a search term, a
 * query mode and, on demand, where and sort-by clauses. Construction trims the term and cleans it.
 * The result is a lower-cased wildcard term or, when the term holds characters other than letters,
 * digits and apostrophes, a regular expression. The mode is then picked from that result; clean
 * must run first because it sets termIsNormalized and unnormalizedTerm. createWhereString turns
 * term and mode into a where clause, and filter trims the hits afterwards in FILTER_REQUIRED mode.
 * An identified context must be set before getWhere or getSortBy run with a blank where or
 * sort-by.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.IdentifiedContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.Normalizer;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Parameters used for a (search) query.
 */
public final class TermQuery
{
    // ********************************* Fields *********************************

    // --- constants ------------------------------------------------------------

    private static enum QueryMode
    {
        ALL, FILTER_REQUIRED, DEFAULT;

        /**
         * The first argument is the termIsNormalized flag, so any term changed by accent removal
         * is filtered whatever its length. Otherwise null, empty or "*" selects ALL, a
         * one-character cleaned term selects FILTER_REQUIRED, and anything longer selects DEFAULT.
         * Cleaned letter terms end in '*', so "a" arrives as "a*" and gets DEFAULT.
         */
        private static QueryMode fromString(final boolean toAsciiMode,
                final String term)
        {
            if (toAsciiMode)
            {
                return FILTER_REQUIRED;
            }

            if (StringUtils.isBlank(term) || "*".equals(term))
            {
                // show all by default
                return ALL;
            }
            else
            {
                final int count = term.length();
                if (count == 1)
                {
                    // single character is also filtered
                    return FILTER_REQUIRED;
                }
                else
                {
                    return DEFAULT;
                }
            }
        }
    }

    // --- members --------------------------------------------------------------

    private final transient I18NBean i18n;

    private final QueryType queryType;
    private final boolean supportTagging;

    private final Long pageId;

    private final Long parentPageId;
    private final String newPageSpaceKey;

    /**
     * Trimmed but otherwise unchanged input term; null when no term was given.
     */
    private final String originalTerm;

    /**
     * Search term after cleaning, where both a lone "*" and empty input become the empty string.
     */
    private final String term;
    private final String doctype;
    private final String where;
    private final String sortBy;
    private final String spaceClosure;
    private final String spaceKey;
    private final String spaceKeys;

    private final QueryMode mode;

    private final String propertyName;

    private final String renderId;
    private final String renderClasses;

    private final int maxHits;

    @Nullable
    private IdentifiedContext identifiedContext;

    /**
     * The literal "" marks a value not yet looked up. getWhere and getSortBy compare against it by
     * identity, so any value read from the context, null included, is cached.
     */
    private String identifiedContextWhere = "";
    private String identifiedContextSortBy = "";

    /**
     * Lower-cased term before accent removal, set by clean; null when the term was null or "*".
     */
    private String unnormalizedTerm;

    /**
     * True when accent removal changed the term, which makes the mode FILTER_REQUIRED.
     */
    private boolean termIsNormalized;

    // ****************************** Initializer *******************************

    private TermQuery(final I18NBean i18n, final QueryType queryType,
                      final boolean supportTagging, final Long pageId,
                      final Long parentPageId, final String newPageSpaceKey,
                      final String term, final String doctype,
                      final String where, final String sortBy,
                      final String spaceClosure,
                      final String spaceKey, final String spaceKeys,
                      final String propertyName,
                      final String renderId,
                      final String renderClasses, final int maxHits,
                      final boolean toAsciiMode)
    {
        this.i18n = i18n;

        this.supportTagging = supportTagging;
        this.queryType = queryType;

        this.pageId = pageId;

        this.parentPageId = parentPageId;
        this.newPageSpaceKey = newPageSpaceKey;

        this.originalTerm = trim(term);

        final String cleanedTerm = clean(toAsciiMode, this.originalTerm);
        this.term = "*".equals(cleanedTerm) ? "" : cleanedTerm;

        this.doctype = doctype;
        this.where = where;
        this.sortBy = sortBy;

        this.spaceClosure = spaceClosure;

        this.spaceKey = spaceKey;
        this.spaceKeys = spaceKeys;

        this.mode = QueryMode.fromString(termIsNormalized, cleanedTerm);

        this.propertyName = propertyName;

        this.renderId = renderId;
        this.renderClasses = renderClasses;

        // A maxHits of zero or less means no limit, stored as Integer.MAX_VALUE.
        this.maxHits = maxHits > 0 ? maxHits : Integer.MAX_VALUE;
    }

    // ********************************* Methods ********************************

    private static String trim(final String term)
    {
        if (term != null)
        {
            final String trimmed = term.trim();
            return trimmed;
        }

        return null;
    }

    private String clean(final boolean toAsciiMode, final String trimmedTerm)
    {
        if (trimmedTerm != null)
        {
            if (trimmedTerm.equals("*"))
            {
                return "";
            }

            final String lowerCase = trimmedTerm.toLowerCase(Locale.ENGLISH);

            // In ASCII mode, NFD decomposition splits accented letters into a base letter and a
            // combining mark, and the marks are then removed, so "café" becomes "cafe".
            final String normalized = toAsciiMode
                    ? Normalizer.normalize(lowerCase, Normalizer.Form.NFD)
                            .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                    : lowerCase;
            termIsNormalized = !normalized.equals(lowerCase);
            unnormalizedTerm = lowerCase;

            // A non-null result means the term contains other characters and is searched as a
            // regular expression. Null means only letters, digits and apostrophes are present, and
            // the term gets a trailing wildcard instead.
            final String regExp = replaceStopChars(normalized);
            if (regExp == null)
            {
                final String replaced = StringUtils.replaceChars(normalized, "-+ ", "??*");
                termIsNormalized = termIsNormalized || !normalized.equals(replaced);
                final String cleaned = replaced + '*';
                return cleaned;
            }
            else
            {
                return regExp;
            }
        }

        return null;
    }

    private static final String replaceStopChars(final String input)
    {
        if (input == null)
        {
            return input;
        }

        final StringBuilder buffer = new StringBuilder(input.length() + 12);
        buffer.append("/");

        boolean hasNonChar = false;
        final int length = input.length();
        for (int i = 0; i < length; i++)
        {
            final char c = input.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '\'')
            {
                buffer.append(c);
            }
            else
            {
                buffer.append(".?");
                hasNonChar = true;
            }
        }

        if (!hasNonChar)
        {
            return null;
        }
        else if (buffer.toString().equals("/"))
        {
            return "*";
        }

        buffer.append(".*/");
        return buffer.toString();
    }

    public static TermQuery create(final I18NBean i18n,
            final QueryType queryType,
            final boolean supportTagging, final Long pageId,
            final Long parentPageId, final String newPageSpaceKey,
            final String term, final String doctype,
            final String where, final String sortBy,
            final String spaceClosure,
            final String spaceKey, final String spaceKeys,
            final String propertyName, final String renderId,
            final String renderClasses,
            final int maxHits, final boolean isAsciiMode)
            throws IllegalArgumentException
    {
        final TermQuery query = new TermQuery(i18n, queryType, supportTagging,
                pageId, parentPageId, newPageSpaceKey, term, doctype, where, sortBy, spaceClosure,
                spaceKey, spaceKeys, propertyName, renderId,
                renderClasses, maxHits, isAsciiMode);
        return query;
    }

    public QueryType getQueryType()
    {
        return queryType;
    }

    public boolean isSupportTagging()
    {
        return supportTagging;
    }

    public Long getPageId()
    {
        return pageId;
    }

    public Long getParentPageId()
    {
        return parentPageId;
    }

    public String getOriginalTerm()
    {
        return originalTerm;
    }

    public String getTerm()
    {
        return term;
    }

    public String getNewPageSpaceKey()
    {
        return newPageSpaceKey;
    }

    public String getDoctype()
    {
        return doctype;
    }

    @SuppressFBWarnings(value = "ES_COMPARING_STRINGS_WITH_EQ", justification = "Identity check is intended here.")
    public String getWhere()
    {
        // Without a where parameter, the where property of the identified context is read once and
        // cached. identifiedContext is dereferenced without a null check, so it must have been set
        // first.
        if (StringUtils.isBlank(where))
        {
            if (identifiedContextWhere == "")
            {
                identifiedContextWhere =
                        identifiedContext.getPropertyFromContext("where");
            }
            return identifiedContextWhere;
        }

        return where;
    }

    @SuppressFBWarnings(value = "ES_COMPARING_STRINGS_WITH_EQ", justification = "Identity check is intended here.")
    public String getSortBy()
    {
        // Falls back to the context's sort-by property and, when that is blank, to the i18n sort
        // key and name columns, so a cached fallback is never blank.
        if (StringUtils.isBlank(sortBy))
        {
            if (identifiedContextSortBy == "")
            {
                identifiedContextSortBy =
                        identifiedContext.getPropertyFromContext("sort-by");
                if (StringUtils.isBlank(identifiedContextSortBy))
                {
                    identifiedContextSortBy = calcSortByString();
                }
            }
            return identifiedContextSortBy;
        }

        return sortBy;
    }

    public String getSpaceKey()
    {
        return spaceKey;
    }

    public String getSpaceClosure()
    {
        return spaceClosure;
    }

    public String getSpaceKeys()
    {
        return spaceKeys;
    }

    public void setIdentifiedContext(
            final IdentifiedContext identifiedContext)
    {
        this.identifiedContext = identifiedContext;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public String getRenderId()
    {
        return renderId;
    }

    public String getRenderClasses()
    {
        return renderClasses;
    }

    public int getMaxHits()
    {
        return maxHits;
    }

    public boolean isUnderspecified()
    {
        return queryType == QueryType.NAME
                && StringUtils.isBlank(doctype) && StringUtils.isBlank(where);
    }

    private String calcSortByString()
    {
        final String sortKey = i18n.getText("projectdoc.doctype.common.sortKey");
        final String name =
                i18n.getText("projectdoc.doctype.common.name");
        // If the two texts are "Sort Key" and "Name", the result is "Sort Key, Name".
        final String select = sortKey + ", " + name;
        return select;
    }

    public boolean isValid()
    {
        // A page ID of zero counts as absent, so a request needs either a real page ID or a space
        // key for a new page.
        return hasPageId() || StringUtils.isNotBlank(newPageSpaceKey);
    }

    public boolean isExistingPage()
    {
        return hasPageId();
    }

    private boolean hasPageId()
    {
        return pageId != null && pageId.longValue() != 0;
    }

    public String createWhereString(final SpaceAdminConsole console,
            final String propertyName)
    {
        final AutocompleteConstraints constraints =
                new AutocompleteConstraints(i18n, console);

        final String whereString;
        // Uses the propertyName argument, not the field. Without a where parameter, DEFAULT and
        // FILTER_REQUIRED with a non-blank term give "property=term", while ALL or a blank term
        // gives no term constraint. Example: property "Name" and term "foo*" give "Name=foo*".
        if (StringUtils.isBlank(where))
        {
            switch (mode)
            {
                case DEFAULT:
                    whereString = constraints.appendAutocompleteConstraints(
                            propertyName + '=' + term);
                    break;

                case FILTER_REQUIRED:
                    if (StringUtils.isNotBlank(term))
                    {
                        whereString =
                                constraints.appendAutocompleteConstraints(
                                        propertyName + '=' + term);
                        break;
                    }
                    // fall through if term is blank

                case ALL:
                default:
                    whereString =
                            constraints.appendAutocompleteConstraints(null);
                    break;
            }
        }
        else
        {
            // With a where parameter, only DEFAULT adds the term: "Name", "foo*" and where
            // "Doctype=topic" give "Name=foo* AND (Doctype=topic)", while ALL and FILTER_REQUIRED
            // pass the where clause alone.
            switch (mode)
            {
                case FILTER_REQUIRED:
                case ALL:
                    whereString = constraints.appendAutocompleteConstraints(where);
                    break;

                case DEFAULT:
                default:
                    whereString = constraints.appendAutocompleteConstraints(
                            propertyName + '=' + term + " AND (" + where + 
                                    ")");
                    break;
            }
        }

        return whereString;
    }

    public List<NameElement> filter(final List<NameElement> results)
    {
        // Changes the given list in place, so the list must support removal through its iterator,
        // and returns that same list.
        switch (mode)
        {
            case FILTER_REQUIRED:
                // Only when the term before accent removal is a single character are hits kept
                // whose lower-cased label starts with it; for example "é" keeps "École" and drops
                // "Ecole". FILTER_REQUIRED arises only when clean set termIsNormalized, which it
                // does together with unnormalizedTerm, so the latter is not null here.
                if (unnormalizedTerm.length() < 2)
                {
                    final Iterator<NameElement> i = results.iterator();
                    while (i.hasNext())
                    {
                        final NameElement element = i.next();
                        final String result = element.getLabel();
                        if (!result.toLowerCase(Locale.ENGLISH)
                                .startsWith(unnormalizedTerm))
                        {
                            i.remove();
                        }
                    }
                }
                break;

            default:
                // nothing to do
        }

        return results;
    }

    @Override
    public String toString()
    {
        // The false flag leaves transient fields such as i18n out of the output.
        return ToStringBuilder.reflectionToString(this,
                ToStringStyle.MULTI_LINE_STYLE, false);
    }
}
