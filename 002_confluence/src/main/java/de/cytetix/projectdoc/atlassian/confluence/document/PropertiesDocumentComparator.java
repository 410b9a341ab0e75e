/*
 * Orders PropertiesDocument instances by a list of sort criteria, each naming a property, a value
 * format and a direction. For each criterion, both documents' properties are rendered in a context
 * derived from the base context. They are then compared on their normalized rendered values, with
 * strings compared by a locale-aware Collator. The first criterion that differs decides; if all
 * tie, the more recently modified document comes first.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.query.SortCriterion;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ObjectUtils;

/**
 * A comparator of Confluence pages based on properties.
 */
public class PropertiesDocumentComparator
    implements Comparator<PropertiesDocument>
{
  // ********************************* Fields *********************************

  private final ConversionContext baseContext;

  private final FragmentRenderer renderer;

  private final List<SortCriterion> sortBy;

  private final Collator collator;

  // ****************************** Inner Classes *****************************

  private final class DocumentPropertyComparator
      implements Comparator<DocumentProperty>
  {
    /**
     * Selects which normalized rendered form of each value is compared.
     */
    private final SortCriterion.PropertyValueFormat format;

    /**
     * If {@code true}, a missing property is sorted after any present one.
     */
    private final boolean nullGreater;

    private DocumentPropertyComparator(
        final SortCriterion.PropertyValueFormat format,
        final boolean nullGreater)
    {
      this.format = format;
      this.nullGreater = nullGreater;
    }

    @Override
    public int compare(final DocumentProperty o1, final DocumentProperty o2)
    {
      if (o1 == o2)
      {
        return 0;
      }
      if (o1 == null)
      {
        // With nullGreater set, a missing property compares greater than any present one,
        // otherwise less.
        return nullGreater ? 1 : -1;
      }
      if (o2 == null)
      {
        return nullGreater ? -1 : 1;
      }

      final DocumentPropertyValue v1 = o1.getValue();
      final DocumentPropertyValue v2 = o2.getValue();

      // Strings go through the collator, so ordering follows the locale's rules instead of raw
      // char codes. Other comparables use their natural order.
      final Comparable<?> rendered1 = v1.getNormalizedRenderedValue(format);
      final Comparable<?> rendered2 = v2.getNormalizedRenderedValue(format);

      if (rendered1 instanceof String)
      {
        return collator.compare(rendered1, rendered2);
      }

      return ObjectUtils.compare(rendered1, rendered2);
    }
  }

  // ****************************** Initialization ****************************

  public PropertiesDocumentComparator(final ConversionContext baseContext,
      final FragmentRenderer renderer, final List<SortCriterion> sortBy,
      final Locale locale)
  {
    this.baseContext = baseContext;
    this.renderer = renderer;
    this.sortBy = sortBy;
    // Built once for the given locale and shared by all criteria and comparisons.
    this.collator = Collator.getInstance(locale);
  }

  // ****************************** Business Methods **************************

  @Override
  public int compare(final PropertiesDocument document1,
      final PropertiesDocument document2)
  {
    for (final SortCriterion criterion : sortBy)
    {
      // nullGreater is tied to the direction so missing properties end up last either way.
      // Ascending, a null first property compares as 1 and stays 1; descending, it compares as -1
      // and the sign flip at the return turns it into 1.
      final DocumentPropertyComparator comparator =
          new DocumentPropertyComparator(criterion.getFormat(), criterion.isAscending());

      final String propertyName = criterion.getName();
      final DocumentProperty property1 = document1.getProperty(propertyName);
      final DocumentProperty property2 = document2.getProperty(propertyName);

      // Renders both properties in each document's own context before comparing. This runs on
      // every comparison, and absent properties are skipped.
      renderAndSet(document1, property1);
      renderAndSet(document2, property2);

      final int result = comparator.compare(property1, property2);
      if (result != 0)
      {
        return (criterion.isAscending() ? 1 : -1) * result;
      }
    }

    // Tie-breaker with the arguments swapped, so a later modification date sorts first: a page
    // changed yesterday precedes one changed last week.
    return document2.getLastModificationDate()
        .compareTo(document1.getLastModificationDate());
  }

  private void renderAndSet(final PropertiesDocument document,
      final DocumentProperty property)
  {
    if (property != null)
    {
      // A fresh context for this document, derived from the shared base context.
      final ConversionContext conversionContext =
          document.createContext(baseContext);
      property.renderAndSet(conversionContext, renderer);
    }
  }

  // ********************************* Object *********************************

  @Override
  public String toString()
  {
    return String.valueOf(sortBy);
  }

}
