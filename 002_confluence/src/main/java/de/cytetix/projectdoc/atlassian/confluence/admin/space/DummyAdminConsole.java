/*
 * Stands in for a space admin console that has no space properties. Each lookup returns null, an
 * empty collection or the caller's default, and only calcLocale reaches outside, asking the locale
 * manager for the site default. The space and user go to the base class, which is given null as
 * its second argument.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.tools.property.resolve.PropertyResolveContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * A dummy console that provides no space properties.
 */
class DummyAdminConsole extends AbstractSpaceAdminConsole
{
  // ********************************* Fields *********************************

  private final LocaleManager localeManager;

  // ****************************** Initializer *******************************

  DummyAdminConsole(final LocaleManager localeManager, final Space space,
      final ProjectdocUser projectdocUser)
  {
    // None of the lookups in this class read the null second argument.
    super(space, null, projectdocUser);
    this.localeManager = localeManager;
  }

  // ********************************* Methods ********************************

  @Override
  public Space getSpace()
  {
    return space;
  }

  @Override
  public Locale getLocale()
  {
    // No locale of its own; calcLocale supplies the site default instead.
    return null;
  }

  @Override
  public Locale calcLocale()
  {
    return localeManager.getSiteDefaultLocale();
  }

  @Override
  public SpaceProperty getUnresolvedProperty(final String name)
  {
    return null;
  }

  @Override
  public SpaceProperty getProperty(final String name)
  {
    return null;
  }

  @Override
  public SpaceProperty getProperty(final String name,
      final SpaceProperty defaultProperty)
  {
    // getProperty here returns null, so the result depends on how SpaceProperty.isBlankOriginal
    // treats null; a blank original yields defaultProperty.
    final SpaceProperty property = getProperty(name);
    if (SpaceProperty.isBlankOriginal(property))
    {
      return defaultProperty;
    }
    return property;
  }

  @Override
  public String getPropertyAsString(final String name)
  {
    return null;
  }

  @Override
  public String getPropertyAsString(final PropertyResolveContext context,
      final String name)
  {
    return null;
  }

  @Override
  public String getPropertyAsString(final String name,
      final String defaultValue)
  {
    // Returns the default, like the two-argument property lookup.
    return defaultValue;
  }

  @Override
  public boolean getPropertyAsBoolean(final String name,
      final boolean defaultValue)
  {
    // Returns the default value, since no properties are provided.
    return defaultValue;
  }

  public Integer getPropertyAsInteger(final String name, final Integer defaultValue)
      throws NumberFormatException
  {
    // Returns the default without parsing, so this body never throws the declared
    // NumberFormatException.
    return defaultValue;
  }

  @Override
  public Integer getPropertyAsIntegerSafe(final String name,
      final Integer defaultValue)
  {
    try
    {
      // Goes through the overridable getPropertyAsInteger, so a subclass that parses and throws
      // still falls back to defaultValue.
      return getPropertyAsInteger(name, defaultValue);
    }
    catch (final NumberFormatException e)
    {
      return defaultValue;
    }
  }

  @Override
  public int getPropertyAsIntSafe(final String name, final int defaultValue)
  {
    try
    {
      // defaultValue is autoboxed, so value is non-null here unless getPropertyAsInteger is
      // overridden.
      final Integer value = getPropertyAsInteger(name, defaultValue);
      return value != null ? value : defaultValue;
    }
    catch (final NumberFormatException e)
    {
      return defaultValue;
    }
  }

  @Override
  public List<String> getPropertyAsList(final String name,
      final String defaultValue)
  {
    // Ignores defaultValue and returns an immutable empty list.
    return Collections.emptyList();
  }

  @Override
  public Page calcFirstMatchingPage(final String pageTitle)
  {
    return null;
  }

  @Override
  public ProjectdocSpaces calcDelegateSpaces() {
    // A new instance on each call, so the results of separate calls share no state.
    return new ProjectdocSpaces();
  }

  @Override
  public ProjectdocSpaces calcReferenceSpaces(final boolean followLocalSpace)
  {
    // followLocalSpace is ignored; reference spaces and search spaces both end in
    // calcDelegateSpaces.
    return calcSearchSpaces(true);
  }

  @Override
  public ProjectdocSpaces calcSearchSpaces(boolean followLocalSpace)
  {
    return calcDelegateSpaces();
  }

  @Override
  public List<SpaceProperty> resolveProperties(
      final ConversionContext conversionContext)
  {
    // A new mutable list on each call, unlike the immutable empty list from getPropertyAsList.
    return new ArrayList<SpaceProperty>();
  }

  @Override
  public Set<String> getPropertyNames()
  {
    // A new empty sorted set on each call.
    return new TreeSet<String>();
  }
}
