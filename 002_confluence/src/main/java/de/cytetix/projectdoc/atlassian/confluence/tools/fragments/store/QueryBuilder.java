package de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store;

import java.util.ArrayList;
import java.util.List;

/**
 * Constructs a query to fetch a set of page fragments.
 * <p>
 * Builds the query and the set of parameters to replace the '?' characters in
 * the query by the custom provided parameters.
 * </p>
 */
final class QueryBuilder
{
  // ////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR

  /**
   * Default constructor.
   */
  QueryBuilder()
  {
    // nothing to do
  }

  // ////////////////////////////////////////////////////////////////////////
  // PROPERTIES

  /**
   * The buffer that contains the generated query.
   */
  private final StringBuilder queryBuffer = new StringBuilder(64);

  /**
   * The collection of custom parameters for the query.
   */
  private final List<Object> parameters = new ArrayList<Object>();

  // ////////////////////////////////////////////////////////////////////////
  // CODING

  /**
   * Returns all parameters in an array.
   * 
   * @return the parameters to substitute the '?' in the query.
   */
  Object[] getParameters()
  {
    return parameters.toArray(new Object[parameters.size()]);
  }

  /**
   * Returns the constructed query for the fragments.
   * 
   * @return the constructed query for the fragments.
   */
  String createQuery()
  {
    return queryBuffer.toString();
  }

  /**
   * Appends the query fragment to the query.
   * 
   * @param queryFragment
   *          a raw query fragment to append.
   * @param params
   *          the corresponding list of parameters.
   */
  void add(final String queryFragment, final Object... params)
  {
    // The raw fragment is appended without a leading " AND ", so it must be the first call; later
    // calls to the column overload prefix one.
    queryBuffer.append(queryFragment);
    // The caller must pass one parameter for each '?' in the fragment, in order, because nothing
    // checks the count.
    for (final Object param : params)
    {
      parameters.add(param);
    }
  }

  /**
   * Adds a single column identified by the column name and its corresponding
   * value (parameter).
   * 
   * @param columnName
   *          the name of the column to add.
   * @param parameter
   *          the value of the parameter that identifies the content in the
   *          database.
   */
  void add(final String columnName, final Object parameter)
  {
    // Every column is joined with AND, so only rows matching all columns are selected.
    queryBuffer.append(" AND ").append(columnName);

    // SQL "= NULL" never matches, so a null value is tested with IS NULL and adds no parameter.
    // For example, level null and role "x" yield "... AND HEADING_LEVEL IS NULL AND
    // PROJECTDOC_ROLE = ?" with one parameter.
    if (parameter != null)
    {
      queryBuffer.append(" = ?");
      parameters.add(parameter);
    }
    else
    {
      queryBuffer.append(" IS NULL");
    }
  }

  // ////////////////////////////////////////////////////////////////////////
  // OBJECT

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    final String query = createQuery();
    return query + " <- " + parameters;
  }

  // ////////////////////////////////////////////////////////////////////////
}
