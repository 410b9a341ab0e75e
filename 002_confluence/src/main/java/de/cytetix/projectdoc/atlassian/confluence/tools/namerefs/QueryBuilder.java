/*
 * Turns a NameRefQuery into a parameterized WHERE clause for ActiveObjects. createQuery appends
 * one parenthesized OR group per field, in the order doctype, identifying column, space key, and
 * joins the groups with AND. The bound values are collected alongside the text, and AoQuery
 * snapshots both. The identifying column name is copied into the SQL text exactly as given.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.namerefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class QueryBuilder
{
  // --- members --------------------------------------------------------------

  final StringBuilder buffer;

  final List<Object> arguments;

  // --- construction ---------------------------------------------------------

  private QueryBuilder()
  {
    this.buffer = new StringBuilder(2096);
    this.arguments = new ArrayList<Object>();
  }

  // --- business -------------------------------------------------------------

  static final class AoQuery
  {
    private final String queryString;

    private final Object[] arguments;

    private AoQuery(final QueryBuilder builder)
    {
      this.queryString = builder.buffer.toString();
      this.arguments = builder.arguments.toArray(new Object[0]);
    }

    String getQueryString()
    {
      return queryString;
    }

    Object[] getArguments()
    {
      return arguments;
    }

    @Override
    public String toString()
    {
      return ">> " + queryString + " << and arguments >> "
          + Arrays.toString(arguments) + " <<";
    }
  }

  private void appendToQuery(final String columnName, List<String> values)
  {
    // A null or empty list adds nothing, which is how an empty space key list means any space.
    if (values != null && !values.isEmpty())
    {
      if (buffer.length() > 0)
      {
        buffer.append(" AND ");
      }

      buffer.append('(');

      // The marker records where this group's content starts, so OR goes before every value except
      // the first.
      final int lengthMarker = buffer.length();
      for (final String value : values)
      {
        if (lengthMarker < buffer.length())
        {
          buffer.append(" OR ");
        }
        // A null value becomes IS NULL with no argument, which keeps placeholders and arguments
        // aligned. For example, doctypes ["a", null] give (DOCTYPE = ? OR DOCTYPE IS NULL) with
        // the single argument "a".
        if (value != null)
        {
          buffer.append(columnName).append(" = ?");
          arguments.add(value);
        }
        else
        {
          buffer.append(columnName).append(" IS NULL");
        }
      }

      buffer.append(')');
    }
  }

  private AoQuery create()
  {
    return new AoQuery(this);
  }

  // --- factory --------------------------------------------------------------

  static AoQuery createQuery(final NameRefQuery query)
  {
    final QueryBuilder queryBuilder = new QueryBuilder();

    final String identifyingColumnName = query
        .getIdentifyingPropertyColumnName();

    queryBuilder.appendToQuery(AoNameRef.COLUMN_DOCTYPE, query.getDoctypes());
    queryBuilder.appendToQuery(identifyingColumnName, query.getNames());
    queryBuilder.appendToQuery(AoNameRef.COLUMN_SPACE_KEY, query.getSpaceKeys());

    return queryBuilder.create();
  }
}
