package de.cytetix.projectdoc.atlassian.confluence.query;

import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.util.Appender;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The where constraint used and updated during the parsing process of the query
 * SCQL.
 */
public final class WhereConstraint implements Appender<WhereConstraint>
{
  // ********************************* Constants ******************************

  /**
   * The log used for this class.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(WhereConstraint.class);

  // ********************************** Fields *******************************

  private final List<String> placeholderNames = new ArrayList<String>();

  /**
   * Sorted, with duplicate values dropped.
   */
  private final Set<String> propertyValues = new TreeSet<String>();

  private final List<SelectedPropertyPath.SelectedRenderedProperty> references =
      new ArrayList<SelectedPropertyPath.SelectedRenderedProperty>();

  public static final class ValueMatcher
  {
    private final String value;

    public ValueMatcher(final String value)
    {
      this.value = value;
    }

    /**
     * A blank input never matches, even if the expected value is blank.
     */
    public boolean match(final String input)
    {
      if (StringUtils.isNotBlank(input))
      {
        return value.equals(input);
      }
      return false;
    }

    @Override
    public String toString()
    {
      return value;
    }
  }

  /**
   * The properties used for an exact match.
   * <p>
   * The property name is used as key and a value to correlate the properties to
   * the value that needs to match.
   * </p>
   */
  private final Map<String, ValueMatcher> exactMatchProperties =
      new HashMap<String, ValueMatcher>();

  /**
   * The buffer the where clause is built up in.
   */
  private final StringBuilder buffer;

  /**
   * Null until set. getWhereClause turns null into "", but toString returns it as null.
   */
  private String whereClause;

  private String currentName;

  private Integer rollbackPoint;

  private boolean hasLink;

  private final boolean isTemplateMode;

  // ********************************* Initialization *************************

  /**
   * Default constructor.
   * 
   * @param size
   *          the estimated size used for the buffer.
   */
  private WhereConstraint(final int size, final boolean isTemplateMode)
  {
    // Only the size-based factories create a buffer. Instances built from a clause string, by
    // copy, or by createForQuery() have none, so append, setWhereClause(), sanitize, rollback and
    // removeLast must not be called on them.
    this.buffer = new StringBuilder(size);
    this.isTemplateMode = isTemplateMode;
  }

  /**
   * Constructor with a given where clause and no buffer.
   * 
   * @param whereClause
   *          a new where clause.
   */
  private WhereConstraint(final String whereClause,
      final boolean isTemplateMode)
  {
    this.buffer = null;
    this.whereClause = whereClause;
    this.isTemplateMode = isTemplateMode;
  }

  /**
   * Copy constructor.
   * 
   * @param where
   *          the source to copy instance variables from.
   * @param whereClause
   *          a new where clause.
   */
  private WhereConstraint(final WhereConstraint where,
      final String whereClause)
  {
    this.buffer = null;
    this.whereClause = whereClause;
    // Only the exact-match properties and the mode are copied. Placeholders, property values,
    // references and the link flag start empty.
    this.exactMatchProperties.putAll(where.exactMatchProperties);
    this.isTemplateMode = where.isTemplateMode;
  }

  // ********************************* Methods ********************************

  public static WhereConstraint createForTemplate(final int size)
  {
    return new WhereConstraint(size, true);
  }

  public static WhereConstraint createForTemplate(final String whereClause)
  {
    return new WhereConstraint(whereClause, true);
  }

  public static WhereConstraint copy(final WhereConstraint where,
      final String whereClause)
  {
    return new WhereConstraint(where, whereClause);
  }

  public static WhereConstraint createForQuery()
  {
    return new WhereConstraint(null, false);
  }

  public static WhereConstraint createForQuery(final int size)
  {
    return new WhereConstraint(size, false);
  }

  public static WhereConstraint createForQuery(final String whereClause)
  {
    return new WhereConstraint(whereClause, false);
  }

  /**
   * Sets all property values of the query.
   * 
   * @param propertyValues
   *          the property values to set.
   */
  public void setPropertyValues(final Set<String> propertyValues)
  {
    // Adds to the values already held; it does not replace them.
    this.propertyValues.addAll(propertyValues);
  }

  /**
   * Returns the property values. The initial set is only a copy.
   * 
   * @return the property values.
   */
  public Set<String> getPropertyValues()
  {
    return propertyValues;
  }

  /**
   * Returns the expanded user friendly version of the where clause.
   *
   * @return the expanded where clause.
   */
  public String getWhereClause()
  {
    return whereClause != null ? whereClause : "";
  }

  /**
   * Sets the expanded user friendly version of the where clause.
   *
   * @param whereClause
   *          the expanded where clause.
   */
  public void setWhereClause(final String whereClause)
  {
    this.whereClause = whereClause;
  }

  /**
   * Sets the expanded user friendly version of the where clause.
   */
  public void setWhereClause()
  {
    this.whereClause = buffer.toString();
  }

  /**
   * Adds a placeholder name.
   *
   * @param placeholder
   *          the placeholder name to append.
   */
  public void addPlaceholder(final String placeholder)
  {
    this.placeholderNames.add(placeholder);
  }

  /**
   * Returns the list of placeholder names.
   *
   * @return the list of placeholder names.
   */
  public List<String> getPlaceholderNames()
  {
    return placeholderNames;
  }

  /**
   * Returns the list of references found during SCQL parsing.
   * 
   * @return the list of references found during SCQL parsing.
   */
  public List<SelectedPropertyPath.SelectedRenderedProperty> getReferences()
  {
    return references;
  }

  /**
   * Appends the provided references to the internal list of references.
   * 
   * @param references
   *          the list of references use for the query.
   */
  public void addReferences(
      final List<SelectedPropertyPath.SelectedRenderedProperty> references)
  {
    this.references.addAll(references);
  }

  public boolean hasLink()
  {
    return hasLink;
  }

  public void setHasLink(final boolean hasLink)
  {
    this.hasLink = hasLink;
  }

  /**
   * The buffer to append to the where clause during SCQL parsing.
   *
   * @return the buffer to append to the where clause during SCQL parsing.
   */
  public StringBuilder getBuffer()
  {
    return buffer;
  }

  /**
   * Adds the name of an exact match property.
   *
   * @param name
   *          the name of the property to check.
   */
  public void addExactMatchPropertyName(final String name)
  {
    // The name is held until the next addExactMatchPropertyValue, which uses it and clears it. A
    // value added without a name is stored under a null key.
    this.currentName = name;
  }

  /**
   * Adds a clause to match exactly the values of an exact match property.
   *
   * @param value
   *          the value to match.
   */
  public String addExactMatchPropertyValue(final ValueMatcher value)
  {
    // A second value for the same name replaces the first.
    this.exactMatchProperties.put(currentName, value);

    String stringValue = value.value;
    // A value that is not anti-tokenized is logged as an error and converted. Only the buffer and
    // the return value get the converted text. The stored matcher keeps the original, so
    // getExactMatchValue returns the unconverted value.
    if (StringUtils.isNotBlank(stringValue)
        && MacroUtils.isNotAntiTokenized(stringValue))
    {
      // At trace level the stack trace is added, but the message is still logged as an error.
      if (LOG.isTraceEnabled())
      {
        final StringBuilder trace = LoggingUtils.getCytetixStackTrace();
        LOG.error("The value '" + stringValue + "' needs to be anti-tokenized."
            + "\n\t trace:" + trace.toString());
      }
      else if (LOG.isErrorEnabled())
      {
        LOG.error(
            "The value '" + stringValue + "' needs to be anti-tokenized.");
      }

      stringValue = MacroUtils.antiTokenize(value.value);
    }

    buffer.append(stringValue);

    currentName = null;

    return stringValue;
  }

  @CheckForNull
  public String getExactMatchValue(final String name)
  {
    final ValueMatcher value = exactMatchProperties.get(name);
    if (value == null)
    {
      return null;
    }
    return value.value;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Only for convenience while building up the where clause.
   * </p>
   */
  @Override
  public WhereConstraint append(final String input)
  {
    buffer.append(input);
    return this;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Only for convenience while building up the where clause.
   * </p>
   */
  @Override
  public WhereConstraint append(final char input)
  {
    buffer.append(input);
    return this;
  }

  public void setRollbackPoint()
  {
    // Only one point is held; a later call moves it to the current length.
    rollbackPoint = buffer.length();
  }

  public void rollback(final boolean flag)
  {
    // Truncates to the recorded length, dropping everything appended since, only when both the
    // flag is set and a point exists. The point is then cleared, so a second rollback does
    // nothing.
    if (rollbackPoint != null && flag)
    {
      buffer.setLength(rollbackPoint.intValue());
      rollbackPoint = null;
    }
  }

  public boolean sanitize()
  {
    // Template clauses are never changed here, and the result is false.
    if (!isTemplateMode)
    {
      // if () AND ...
      int index = buffer.indexOf("() AND ");
      if (index != -1)
      {
        buffer.replace(index, index + 7, "");
        return handleNot();
      }

      // if ()
      index = buffer.indexOf("()");
      if (index != -1)
      {
        buffer.replace(index, index + 2, "");
        return handleNot();
      }
    }
    return false;
  }

  private boolean handleNot()
  {
    // A clause that starts with a negation gets a field-present part in front. "-status:done"
    // becomes "+status:[* TO *] AND -status:done", so the negation applies to documents that have
    // the field. Without a ':' the clause is left as is.
    if (buffer.length() > 0 && buffer.charAt(0) == '-')
    {
      final int endIndex = buffer.indexOf(":");
      if (endIndex != -1)
      {
        final String id = buffer.substring(1, endIndex);
        buffer.insert(0, "+" + id + ":[* TO *] AND ");
      }
    }

    // signal that the clause has been modified
    return true;
  }

  public void removeLast()
  {
    // The buffer must not be empty. A length of -1 makes setLength throw.
    buffer.setLength(buffer.length() - 1);
  }

  public boolean isEmpty()
  {
    return buffer.length() == 0;
  }

  // ********************************* Object **********************************

  /**
   * {@inheritDoc}
   * <p>
   * Returns the where clause, which may be {@code null}.
   * </p>
   */
  @Override
  public String toString()
  {
    // May be null, unlike getWhereClause.
    return whereClause;
  }
}
