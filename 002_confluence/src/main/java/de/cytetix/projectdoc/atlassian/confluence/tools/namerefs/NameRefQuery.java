/*
 * Describes which name references to find: the column naming the identifying property, plus lists
 * of allowed space keys, doctypes and identifying values. isMatch applies the query in memory, and
 * QueryBuilder turns the same fields into SQL. Doctypes and names must be non-empty, while an
 * empty space key list means any space.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.namerefs;

import java.util.List;

public final class NameRefQuery
{
  private final String identifyingPropertyColumnName;

  private final List<String> spaceKeys;

  private final List<String> doctype;

  private final List<String> names;

  // --- construction ---------------------------------------------------------

  public NameRefQuery(final String identifyingPropertyColumnName,
      final List<String> spaceKeys, final List<String> doctypes,
      final List<String> names) throws IllegalArgumentException
  {
    this.identifyingPropertyColumnName = identifyingPropertyColumnName;
    this.spaceKeys = spaceKeys;
    // Space keys are not validated. An empty list is allowed, but null must not be passed, since
    // isMatch and toString call isEmpty on it.
    this.doctype = validateNames(doctypes);
    this.names = validateNames(names);
  }

  private List<String> validateNames(final List<String> names)
  {
    if (names == null || names.isEmpty())
    {
      throw new IllegalArgumentException(
          "List if identifying name for name reference query must not be empty");
    }

    return names;
  }

  // --- get & set ------------------------------------------------------------

  public String getIdentifyingPropertyColumnName()
  {
    return identifyingPropertyColumnName;
  }

  public List<String> getSpaceKeys()
  {
    return spaceKeys;
  }

  public List<String> getDoctypes()
  {
    return doctype;
  }

  public List<String> getNames()
  {
    return names;
  }

  // --- business -------------------------------------------------------------

  public boolean isMatch(final NameRef nameRef)
  {
    return hasMatchingName(nameRef)
        && hasMatching(nameRef.getDoctype(), doctype)
        && hasMatching(nameRef.getSpaceKey(), spaceKeys);
  }

  private boolean hasMatching(final String id, final List<String> idList)
  {
    // An empty list matches anything; otherwise the value must be contained. For example, doctype
    // "faq" matches ["faq","topic"] but not ["topic"].
    return idList.isEmpty() || idList.contains(id);
  }

  private boolean hasMatchingName(final NameRef nameRef)
  {
    // For an unknown column the identifying value is null, so it matches only if names contains
    // null.
    final String identifyingName = nameRef
        .getIdentifyingValue(identifyingPropertyColumnName);
    return hasMatching(identifyingName, names);
  }

  // --- object basics --------------------------------------------------------

  @Override
  public String toString()
  {
    return String.format(
        "Find document of type %s with property column '%s' set to '%s' in %s",
        doctype, identifyingPropertyColumnName, names, spaceKeys.isEmpty()
            ? "any space." : "one of the following space: " + spaceKeys);
  }
}
