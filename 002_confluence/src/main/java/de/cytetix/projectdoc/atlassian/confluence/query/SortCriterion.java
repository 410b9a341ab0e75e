package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.sal.api.user.UserKey;

import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * The criterion used for sorting.
 */
public final class SortCriterion
{
  // ********************************* Fields *********************************

  /**
   * The name of the property to sort on.
   */
  private final String name;

  /**
   * The direction of the sort: {@code true} for ascending, {@code false} for
   * descending.
   */
  private final boolean ascending;

  /**
   * The format.
   */
  private final PropertyValueFormat format;

  // ***************************** Initialization *****************************

  /**
   * Default constructor setting all properties.
   * 
   * @param name
   *          the name of the property to sort on.
   * @param ascending
   *          the direction of the sort: {@code true} for ascending, {@code
   *          false} for descending.
   * @param format
   *          sort property values in a more sophisticated way.
   */
  public SortCriterion(final String name, final boolean ascending,
      final PropertyValueFormat format)
  {
    this.name = name;
    this.ascending = ascending;
    this.format = format;
  }

  // ********************************* Inner **********************************

  /**
   * A property value format used to append to a sort attribute and allows to
   * apply a Java format to the value in order to create smarter semantics for
   * sorting.
   */
  public static final class PropertyValueFormat
  {
    // ************************************ Fields ***************************

    /**
     * The type of the format.
     */
    private final String type;

    /**
     * The pattern of the format.
     */
    private final String pattern;

    /**
     * The format.
     */
    private final Format format;

    /**
     * The key used in the sort map.
     */
    private final String key;

    // ********************************** Initialization *********************

    /**
     * Default constructor. Note that a provided pattern may be {@code null} in
     * this case, some default pattern is used.
     * 
     * @param type
     *          the mandatory type of the format.
     * @param pattern
     *          the pattern of the format or {@code null}.
     */
    private PropertyValueFormat(final ProjectdocUser user, final String type,
        final String pattern)
    {
      this.type = type;
      this.pattern = pattern;
      // For the types "date" and "number" the user must not be null, because the format is taken
      // from the user. Other types never touch the user.
      this.format = createFormat(user, type, pattern);
      // The key is the user's key string followed by this format's text. User key "u1" with
      // "@{date/yyyy}" gives "u1@{date/yyyy}". With no user or no key, the prefix is empty. The
      // prefix keeps formats built for different users apart.
      this.key = toString(user) + this;
    }

    private String toString(final ProjectdocUser user)
    {
      if (user != null)
      {
        final UserKey key = user.getKey();
        if (key != null)
        {
          return key.getStringValue();
        }
      }

      return "";
    }

    // ********************************** Methods ************************

    public String getType()
    {
      return type;
    }

    public String getPattern()
    {
      return pattern;
    }

    public Format getFormat()
    {
      return format;
    }

    public String getKey()
    {
      return key;
    }

    // ********************************* Utilities ***********************

    private static Format createFormat(final ProjectdocUser user,
        final String type, final String pattern)
    {
      final Format format;
      // The type check is case sensitive. Any type other than exactly "date" or "number" gets no
      // format, so parse returns the raw string.
      if ("date".equals(type))
      {
        format = user.getDateFormat(pattern);
      }
      else if ("number".equals(type))
      {
        format = user.getNumberFormat(pattern);
      }
      else
      {
        format = null;
      }

      return format;
    }

    /**
     * Parses a property value.
     * 
     * @param propertyValue
     *          the property value to parse
     * @return the object that can be compared by a {@link Comparator}.
     * @throws ParseException
     *           in case the value cannot be parse with the attached format.
     */
    @SuppressWarnings("unchecked")
    public Comparable<?> parse(final String propertyValue) throws ParseException
    {
      final Comparable<?> comparable;
      if (format != null)
      {
        final Object object = format.parseObject(propertyValue);
        // Results that are not Comparable fall back to the raw string, so the return value can
        // always be compared. If the format cannot parse the start of the value, parseObject
        // throws ParseException.
        comparable = object instanceof Comparable
            ? (Comparable<Object>) object : propertyValue;
      }
      else
      {
        comparable = propertyValue;
      }

      return comparable;
    }

    // ********************************* Object **************************

    /**
     * {@inheritDoc}
     * <p>
     * Returns the type and the optional pattern of this format.
     * </p>
     */
    @Override
    public String toString()
    {
      // "@{date/yyyy}" with a pattern, "@{number}" without one. The key is built from this text,
      // so changing it changes the keys.
      return "@{" + type + (pattern != null ? '/' + pattern : "") + '}';
    }
  }

  // ********************************** Methods **************************

  /**
   * Constructs a sort criterion from a string.
   * 
   * @param criterionString
   *          the string representation of the criterion.
   * @return the instance reflecting the provided string.
   */
  public static SortCriterion fromString(final ProjectdocUser user,
      final String criterionString)
  {
    // The format is removed before the sign check. Otherwise the trailing '}' would be read as the
    // last character. "price@{number}-" leaves "price-".
    final Object[] normalized = normalize(user, criterionString);
    final String newCriterionString = (String) normalized[0];
    final PropertyValueFormat format = (PropertyValueFormat) normalized[1];

    final int index = newCriterionString.length() - 1;
    // Only strings of two or more characters can carry a sign. "title-" is descending on "title",
    // "title+" is ascending on "title", and "title" is ascending. A lone "-" or "+", or an empty
    // string, becomes the name itself with ascending order.
    if (index > 0)
    {
      final char last = newCriterionString.charAt(index);
      final boolean ascending = last != '-';
      final String name =
          ascending && last != '+' ? newCriterionString : newCriterionString
              .substring(0, index);
      return new SortCriterion(name, ascending, format);
    }
    return new SortCriterion(newCriterionString, true, format);
  }

  private static Object[] normalize(final ProjectdocUser user,
      final String criterionString)
  {
    final int start = criterionString.indexOf("@{");
    if (start != -1)
    {
      // The last '}' ends the format, so the format text may itself contain '}'. An empty "@{}",
      // or a '}' that comes before the "@{", leaves the string unchanged, including the braces.
      final int end = criterionString.lastIndexOf('}');
      if (end != -1 && start + 2 < end)
      {
        // Text after the closing '}' is kept. This way a sign written after the format still
        // reaches fromString, as in "name@{date}-" to "name-".
        final String newCriterionString =
            criterionString.substring(0, start)
                + (end < criterionString.length() - 1 ? criterionString
                    .substring(end + 1) : "");

        final String typeString = criterionString.substring(start + 2, end);
        final String formatString = typeString.trim();

        final String type;
        final String pattern;

        final int separatorIndex = formatString.indexOf('/');
        if (separatorIndex == -1)
        {
          type = formatString;
          pattern = null;
        }
        else
        {
          type = formatString.substring(0, separatorIndex).trim();
          // A trailing '/' gives a null pattern, so "date/" means type "date" with the default
          // pattern. "date / yyyy" gives type "date" and pattern "yyyy".
          pattern =
              separatorIndex < formatString.length() - 1
                  ? formatString.substring(separatorIndex + 1).trim() : null;
        }

        final PropertyValueFormat format =
            new PropertyValueFormat(user, type, pattern);
        return new Object[]
        {
            newCriterionString, format
        };
      }

    }
    // Without a usable "@{...}" the string is returned as is and the format is null.
    return new Object[]
    {
        criterionString, null
    };
  }

  /**
   * Constructs a list of sort criteria.
   * 
   * @param criterionStrings
   *          the string representations of the sort criteria.
   * @return the list of sort criteria constructed from the provided strings.
   */
  public static List<SortCriterion> fromString(final ProjectdocUser user,
      final List<String> criterionStrings)
  {
    // One criterion per input string, in the same order. Duplicates are kept.
    final List<SortCriterion> sortCriteria =
        new ArrayList<SortCriterion>(criterionStrings.size());

    for (final String criterionString : criterionStrings)
    {
      final SortCriterion criterion = SortCriterion.fromString(user,
          criterionString);
      sortCriteria.add(criterion);
    }

    return sortCriteria;
  }

  public String getName()
  {
    return name;
  }

  public boolean isAscending()
  {
    return ascending;
  }

  @CheckForNull
  public PropertyValueFormat getFormat()
  {
    return format;
  }

  // ********************************* Object **********************************

  /**
   * {@inheritDoc}
   * <p>
   * Uses the database syntax: the criterion name optionally followed by a plus
   * '+' for ascending or a minus '-' for descending sort.
   * </p>
   */
  @Override
  public String toString()
  {
    // The sign is always written, even for ascending, so the output reparses to the same name and
    // direction.
    return name + (ascending ? '+' : '-');
  }
}
