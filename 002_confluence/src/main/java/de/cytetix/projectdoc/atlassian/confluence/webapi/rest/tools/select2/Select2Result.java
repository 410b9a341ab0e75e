/*
 * Holds the item list and the more-pages flag of an autocomplete answer in the shape a Select2
 * widget reads. It builds that answer from name elements, from id or tag strings, or as a single
 * too-many-hits notice. When tagging applies, the typed term itself is put first so it can be
 * picked as a new entry, and items equal to it ignoring case are left out to avoid a duplicate.
 * For ids and tags, a leading '!' in the term, and for ids also a leading '-', is copied onto each
 * candidate before matching.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.select2;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete.NameElement;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete.TermQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class Select2Result
{
  private List<Select2Name> items;

  private boolean more;

  /**
   * The more flag stays false for id and tag results.
   */
  private Select2Result(boolean forIds, String term,
      Collection<String> items)
  {
    this.items = filterAndConvertIdsAndTags(forIds, items, term);
  }

  public Select2Result(TermQuery termQuery, List<NameElement> items,
      boolean more)
  {
    this.items = convert(termQuery, items);
    this.more = more;
  }

  public Select2Result(List<Select2Name> items, boolean more)
  {
    this.items = items;
    this.more = more;
  }

  public static Select2Result forIds(String term, Collection<String> items)
  {
    return new Select2Result(true, term, items);
  }

  public static Select2Result forTags(String term,
      Collection<String> items)
  {
    return new Select2Result(false, term, items);
  }

  private static List<Select2Name> convert(TermQuery termQuery,
      List<NameElement> elements)
  {
    final String term = termQuery.getOriginalTerm();
    final boolean supportTagging = termQuery.isSupportTagging();
    final List<Select2Name> list = new ArrayList<Select2Name>(
        elements.size() + 1);
    if (supportTagging && StringUtils.isNotBlank(term))
    {
      list.add(new Select2Name(term));
    }
    for (final NameElement element : elements)
    {
      // Without tagging every element is kept, even one whose label equals the term.
      if (supportTagging && matchesTerm(term, element))
      {
        continue;
      }
      list.add(new Select2Name(element));
    }
    return list;
  }

  private static List<Select2Name> filterAndConvertIdsAndTags(
      boolean forIds, Collection<String> elements, String term)
  {
    final List<Select2Name> list = new ArrayList<Select2Name>(
        elements.size() + 1);
    // Unlike convert, the term is always offered first here when it is not blank, regardless of
    // any tagging setting.
    if (StringUtils.isNotBlank(term))
    {
      list.add(new Select2Name(term));
    }
    // Example: for ids with the term "-ab", the prefix is "-", so element "abc" becomes "-abc" and
    // is kept because it contains "-ab", while "xyz" becomes "-xyz" and is dropped.
    final String prefix = calcPrefix(forIds, term);
    for (final String element : elements)
    {
      final String encodedElement = encodeItem(prefix, element);
      // A blank term keeps every element; an element equal to the term ignoring case is skipped
      // because the term was already added.
      if (containsTermButMustNotMatchTerm(term, encodedElement))
      {
        list.add(new Select2Name(encodedElement));
      }
    }
    return list;
  }

  private static String encodeItem(String prefix, String element)
  {
    if (prefix == null)
    {
      return element;
    }
    return prefix + element;
  }

  /**
   * Returns null when the term is blank or starts with any other character, so elements stay
   * unprefixed.
   */
  @Nullable
  private static String calcPrefix(final boolean forIds, String term)
  {
    if (StringUtils.isNotBlank(term))
    {
      char c = term.charAt(0);
      if (forIds)
      {
        switch (c)
        {
          case '!':
          case '-':
            return String.valueOf(c);
          default:
            break;
        }
      }
      else
      {
        switch (c)
        {
          case '!':
            return String.valueOf(c);
          default:
            break;
        }
      }
    }
    return null;
  }

  /**
   * Builds a result with one fixed-key entry whose text is the localized too-many-hits message,
   * with the more flag set to false.
   */
  public static Select2Result tooManyHits(I18NBean i18n, int hitCount)
  {
    String message = createTooManyHitsMessage(i18n, hitCount);
    final Select2Name name = new Select2Name("tooManyHits", message,
        Boolean.TRUE);
    final List<Select2Name> names = new ArrayList<Select2Name>(1);
    names.add(name);
    final Select2Result result = new Select2Result(names, false);
    return result;
  }

  private static String createTooManyHitsMessage(I18NBean i18n, int hitCount)
  {
    // The hit count is boxed and passed as the only message argument.
    return i18n.getText("projectdoc.module.autocomplete.tooManyHits",
        new Object[] { ((Integer) hitCount) });
  }

  /**
   * Blank terms never match, so no element is skipped when no term was typed.
   */
  private static boolean matchesTerm(String term, NameElement element)
  {
    if (StringUtils.isBlank(term))
    {
      return false;
    }
    String label = element.getLabel();
    return term.equalsIgnoreCase(label);
  }

  private static boolean containsTermButMustNotMatchTerm(String term,
      String element)
  {
    if (StringUtils.isBlank(term))
    {
      return true;
    }
    if (term.equalsIgnoreCase(element))
    {
      return false;
    }
    return StringUtils.containsIgnoreCase(element, term);
  }

  public boolean isMore()
  {
    return more;
  }

  public void setMore(boolean more)
  {
    this.more = more;
  }

  public List<Select2Name> getItems()
  {
    return items;
  }

  public void setItems(List<Select2Name> items)
  {
    this.items = items;
  }
}
