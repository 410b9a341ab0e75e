/*
 * Holds one document query: the selected properties, a where constraint, sort criteria parsed from
 * a comma-separated string, space and doctype constraints with hit limits, and result handlers.
 * The public constructors all funnel into the seven-argument one, which parses the sort string
 * once. The private constructors build either a clone with a different selection or a bare
 * selecting query with no constraints. createQueryString joins an OR group over the doctypes with
 * the where clause into one search string, getLabels turns doctypes into global labels, and
 * getComparator picks either a registered comparator or a property-based one to order hits.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocumentComparator;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;
import de.cytetix.projectdoc.atlassian.confluence.query.SortCriterion;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.sort.ComparatorRegistry;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines all constraints and selections of a query.
 */
public final class Query
{
  // ********************************* Fields *********************************

  private final Translations translations;

  /**
   * Selected and silently selected properties; the public constructors start the silent list empty
   * and pass the translated name property to Select.
   */
  private final Select select;

  private final WhereConstraint where;

  /**
   * Never null: an absent sort string yields an empty list, so getComparator then falls through to
   * the property comparator with no criteria.
   */
  private final List<SortCriterion> sortBy;

  /**
   * Space keys, doctypes, max hit count and stop-search hit count; the getters below delegate to
   * it.
   */
  private final Constraints constraints;

  /**
   * Returned by getResultHandlers; the constructors that take no handler list set an empty one.
   */
  private final List<QueryResultHandler> queryResultHandlers;

  // ****************************** Initializer *******************************

  public Query(final ProjectdocUser user, final Translations translations,
      final SpaceKeysSpecification spaceKeys, final String selectString,
      final int maxHitCount)
  {
    // Chains with no doctypes string, no sort string, a where constraint from createForQuery() and
    // no result handlers; the null sort string leaves sortBy empty.
    this(user, translations, spaceKeys, null, selectString,
        WhereConstraint.createForQuery(), null, maxHitCount);
  }

  /**
   * Convenience constructor for queries.
   */
  public Query(final ProjectdocUser user, final Translations translations,
      @Nonnull final SpaceKeysSpecification spaceKeys, final String doctypes,
      final String commaSeparatedSelect, final WhereConstraint whereConstraint,
      final String commaSeparatedSortBy)
  {
    // Both hit limits are Integer.MAX_VALUE here, so neither the max hit count nor the stop-search
    // count limits this query.
    this(
        user,
        translations,
        new Select(commaSeparatedSelect, new ArrayList<String>(),
            translations.propertyName),
        whereConstraint,
        commaSeparatedSortBy,
        new Constraints(spaceKeys, doctypes, Integer.MAX_VALUE,
            Integer.MAX_VALUE));
  }

  public Query(final ProjectdocUser user, final Translations translations,
      final SpaceKeysSpecification spaceKeysSpec, final String doctypes,
      final String commaSeparatedSelect, final WhereConstraint whereConstraint,
      final String commaSeparatedSortBy, final int maxHitCount)
  {
    this(user, translations, spaceKeysSpec, doctypes, commaSeparatedSelect,
        whereConstraint, commaSeparatedSortBy, maxHitCount,
        Collections.<QueryResultHandler> emptyList());
  }

  public Query(final ProjectdocUser user, final Translations translations,
      final SpaceKeysSpecification spaceKeysSpec, final String doctypes,
      final String commaSeparatedSelect, final WhereConstraint whereConstraint,
      final String commaSeparatedSortBy, final int maxHitCount,
      final List<QueryResultHandler> queryResultHandlers)
  {
    // Only the max hit count comes from the caller; the stop-search count stays at
    // Integer.MAX_VALUE.
    this(
        user,
        translations,
        new Select(commaSeparatedSelect, new ArrayList<String>(),
            translations.propertyName),
        whereConstraint,
        commaSeparatedSortBy,
        new Constraints(spaceKeysSpec, doctypes, maxHitCount, Integer.MAX_VALUE),
        queryResultHandlers);
  }

  /**
   * Convenience constructor for queries.
   */
  public Query(final ProjectdocUser user, final Translations translations,
      final Select select, final WhereConstraint whereConstraint,
      final String commaSeparatedSortBy, final Constraints constraints)
  {
    this(user, translations, select, whereConstraint, commaSeparatedSortBy,
        constraints, Collections.<QueryResultHandler> emptyList());
  }

  public Query(final ProjectdocUser user, final Translations translations,
      final Select select, final WhereConstraint whereConstraint,
      final String commaSeparatedSortBy, final Constraints constraints,
      final List<QueryResultHandler> queryResultHandlers)
  {
    this.translations = translations;
    this.select = select;
    this.where = whereConstraint;
    // A non-null sort string is trimmed, split with Utils.SPLIT_PATTERN and parsed by
    // SortCriterion.fromString for the user; null gives an empty list rather than null.
    this.sortBy = commaSeparatedSortBy != null ? SortCriterion.fromString(user,
        Arrays.asList(Utils.SPLIT_PATTERN.split(Utils
            .trim(commaSeparatedSortBy)))) : new ArrayList<SortCriterion>(0);
    this.constraints = constraints;
    this.queryResultHandlers = queryResultHandlers;
  }

  /**
   * Shares translations, constraints, where constraint, sort criteria and handlers with the source
   * query; only the selected properties are replaced, while the source's silent select carries
   * over.
   */
  private Query(final Query clone, final List<SelectedProperty> select)
  {
    this.translations = clone.translations;
    this.constraints = clone.constraints;
    this.select = new Select(select, clone.getSilentSelect());
    this.where = clone.where;
    this.sortBy = clone.sortBy;
    this.queryResultHandlers = clone.queryResultHandlers;
  }

  /**
   * Builds a query that only carries a selection: no space keys, an empty doctypes string, no sort
   * criteria and no handlers, with both hit limits at Integer.MAX_VALUE.
   */
  private Query(final Select select, Translations translations)
  {
    this.translations = translations;
    final SpaceKeysSpecification spaceKeys = SpaceKeysSpecification
        .fromValidatedSpaceKeys(Collections.<String> emptyList());
    this.constraints = new Constraints(spaceKeys, "", Integer.MAX_VALUE,
        Integer.MAX_VALUE);
    this.select = select;
    this.where = WhereConstraint.createForQuery(0);
    this.sortBy = new ArrayList<SortCriterion>(0);
    this.queryResultHandlers = new ArrayList<QueryResultHandler>(0);
  }

  // ********************************* Nested *********************************

  public static final class Translations
  {
    /**
     * Translated name of the doctype property; createQueryString normalizes it into the key of the
     * doctype filter.
     */
    private final String doctypeName;

    /**
     * Translated name of the name property, passed to Select by the public constructors.
     */
    private final String propertyName;

    public Translations(final String doctypeName, final String propertyName)
    {
      this.doctypeName = doctypeName;
      this.propertyName = propertyName;
    }

    public Translations(final I18NBean i18n)
    {
      // Reads both names from the I18N keys for the common doctype and name properties.
      this(i18n.getText("projectdoc.doctype.common.doctype"), i18n
          .getText("projectdoc.doctype.common.name"));
    }

    public String getDoctypeName()
    {
      return doctypeName;
    }

    public String getPropertyName()
    {
      return propertyName;
    }
  }

  // ******************************* Accessors ********************************

  public Query createNonSelectingClone()
  {
    // With an empty selection, isSelecting on the clone returns false while every constraint stays
    // the same.
    return new Query(this, new ArrayList<SelectedProperty>(0));
  }

  public static Query createSelectingQuery(final Select select,
      final Translations translations)
  {
    return new Query(select, translations);
  }

  public SpaceKeysSpecification getSpaceKeys()
  {
    return constraints.getSpaceKeys();
  }

  public List<String> getDoctypes()
  {
    return constraints.getDoctypes();
  }

  public int getMaxHitCount()
  {
    return constraints.getMaxHitCount();
  }

  public int getStopSearchHitCount()
  {
    return constraints.getStopSearchHitCount();
  }

  public List<SelectedProperty> getSelect()
  {
    return select.getSelect();
  }

  public boolean isSelecting()
  {
    return !getSelect().isEmpty();
  }

  public List<String> getSilentSelect()
  {
    return select.getSilentSelect();
  }

  public WhereConstraint getWhere()
  {
    return where;
  }

  public List<SortCriterion> getSortBy()
  {
    return sortBy;
  }

  public boolean isSortRequired()
  {
    return sortBy != null && !sortBy.isEmpty();
  }

  public List<QueryResultHandler> getResultHandlers()
  {
    return queryResultHandlers;
  }

  // ******************************** Methods *********************************

  public String createQueryString()
  {
    // getWhereClause must not return null here, since its length sizes the buffer; a blank clause
    // is later left out of the result.
    final String whereClause = where.getWhereClause();
    final StringBuilder buffer = new StringBuilder(whereClause.length() + 128);

    final List<String> doctypes = getDoctypes();
    // Each non-blank doctype adds an exact match on the normalized doctype key after
    // MacroUtils.antiTokenize; for doctypes a and b with key K the group reads (KExact:"a" OR
    // KExact:"b").
    if (!doctypes.isEmpty())
    {
      buffer.append('(');
      final String normalizedKey = Utils.normalizePropertyName(translations.doctypeName);
      for (final String doctype : getDoctypes())
      {
        if (StringUtils.isNotBlank(doctype))
        {
          final String antitokenized = MacroUtils.antiTokenize(doctype);
          buffer.append(normalizedKey).append("Exact:\"").append(antitokenized)
              .append("\" OR ");
        }
      }
      // Drops the trailing " OR " (four characters). If every doctype is blank, nothing was
      // appended, so the opening "(" is dropped as well and no doctype group is written.
      if (buffer.length() > 1)
      {
        buffer.setLength(buffer.length() - 4);
        buffer.append(')');
      }
      else
      {
        buffer.setLength(0);
      }
    }

    // A non-blank where clause is parenthesized and ANDed after the doctype group, e.g.
    // (KExact:"a") AND (x:1); without a doctype group it stands alone, and with neither the result
    // is an empty string.
    if (StringUtils.isNotBlank(whereClause))
    {
      if (buffer.length() != 0)
      {
        buffer.append(" AND ");
      }

      buffer.append('(').append(whereClause).append(')');
    }

    final String queryString = buffer.toString();

    return queryString;
  }

  public Set<String> getLabels()
  {
    final Set<String> labels = new HashSet<String>();
    for (final String doctype : getDoctypes())
    {
      if (StringUtils.isNotBlank(doctype))
      {
        // Each non-blank doctype becomes "global:" plus the doctype; the set drops duplicates, and
        // blank doctypes give no label.
        labels.add(labelize(doctype));
      }
    }
    return labels;
  }

  private static String labelize(final String label)
  {
    return "global:" + label;
  }

  public Comparator<? super PropertiesDocument> getComparator(
      final ConversionContext conversionContext,
      final FragmentRenderer renderer, final Locale locale,
      final ComparatorRegistry registry)
  {
    final List<SortCriterion> sortBy = getSortBy();
    // Only a single sort criterion may name a registered comparator; with zero or several
    // criteria, or no registry match, the property-based comparator is used.
    if (sortBy.size() == 1)
    {
      final String name = sortBy.get(0).getName();
      final Comparator<? super PropertiesDocument> comparator = registry
          .getComparator(name);
      if (comparator != null)
      {
        return comparator;
      }
    }

    return getRegularComparator(conversionContext, renderer, sortBy, locale);
  }

  public Comparator<? super PropertiesDocument> getRegularComparator(
      final ConversionContext conversionContext,
      final FragmentRenderer renderer, final List<SortCriterion> sortBy,
      final Locale locale)
  {
    // Wraps the given criteria with the conversion context, renderer and locale in a
    // PropertiesDocumentComparator; getComparator passes this query's own criteria.
    return new PropertiesDocumentComparator(conversionContext, renderer,
        sortBy, locale);
  }

  @Override
  public String toString()
  {
    return "WithConstraints(" + constraints + "): select " + select
        + " from (*) where " + where + " sort by " + sortBy;
  }
}
