/*
 * Holds a fixed set of property names built by translating message keys through an I18NBean, so
 * callers can test a name against the translated names. Membership is an exact string match. Keys
 * that translate to the same name collapse into one entry, and passing no keys gives a set that
 * contains nothing.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.property;

import com.atlassian.confluence.util.i18n.I18NBean;

import java.util.HashSet;
import java.util.Set;

public final class PropertyNameSet
{
  // ********************************* Fields *********************************

  private final Set<String> names;

  // ****************************** Constructors ******************************

  private PropertyNameSet(final Set<String> names)
  {
    this.names = names;
  }

  // ********************************* Methods ********************************

  public static PropertyNameSet fromKeys(final I18NBean i18n,
    final String... nameKeys)
  {
    final Set<String> names = new HashSet<String>();
    for (String nameKey : nameKeys)
    {
      final String name = i18n.getText(nameKey);
      names.add(name);
    }
    return new PropertyNameSet(names);
  }

  public boolean contains(final String name)
  {
    return names.contains(name);
  }

}
