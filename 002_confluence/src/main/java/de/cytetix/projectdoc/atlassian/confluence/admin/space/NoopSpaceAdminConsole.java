/*
 * Answers every property lookup from the user space alone and reports no delegate, search or
 * reference spaces. The string, boolean, integer and list getters all go through
 * fetchPropertyFromUserSpaceAsString. That method reads the user space property via
 * fetchPropertyFromUserSpace and returns its normalized original value. It falls back to the
 * caller's default when the user space is null, the property or its document property is missing,
 * or the value is blank. Locale and page lookups return fixed answers, and whether the console may
 * be cached is the flag given at construction.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.resolve.PropertyResolveContext;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link SpaceAdminConsole} that only reads properties
 * from the user space and has no delegate spaces.
 */
class NoopSpaceAdminConsole extends AbstractSpaceAdminConsole
{
    // ********************************* Fields *********************************

    private static final Logger LOG =
            LoggerFactory.getLogger(NoopSpaceAdminConsole.class);

    /**
     * Used only by calcLocale to supply the site default locale.
     */
    private final LocaleManager localeManager;
    /**
     * Returned unchanged by isConsoleCachable; nothing in this class changes it after
     * construction.
     */
    private final boolean cachable;

    // ****************************** Constructors ******************************

    NoopSpaceAdminConsole(final LocaleManager localeManager,
            @Nullable final Space space, @Nullable final ProjectdocSpace userSpace,
            final ProjectdocUser user, final boolean cachable)
    {
        // The superclass keeps space and userSpace; both may be null, so every lookup below checks
        // userSpace before touching it.
        super(space, userSpace, user);
        this.localeManager = localeManager;
        this.cachable = cachable;
        // The guard avoids building the stack trace text, which is computed as an argument before
        // debug is called, when debug logging is off.
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Constructor for space {} and user space {} of "
                    + "NoopSpaceAdminConsole called with cachable={}:\n{}",
                    null != space ? space.getKey() : null,
                    null != userSpace ? userSpace.getKey() : null,
                    Boolean.valueOf(cachable),
                    LoggingUtils.getCytetixStackTrace());
        }
    }

    // ****************************** Inherited Methods *************************

    /** {@inheritDoc} */
    @Override
    public Space getSpace()
    {
        return space;
    }

    /** {@inheritDoc} */
    @Override
    public Locale getLocale()
    {
        // No explicit locale is kept here; callers needing a value use calcLocale instead.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Locale calcLocale()
    {
        return localeManager.getSiteDefaultLocale();
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public SpaceProperty getUnresolvedProperty(final String name)
    {
        // No resolution step exists in this console, so the unresolved lookup gives the same user
        // space property as getProperty.
        return getProperty(name);
    }

    /** {@inheritDoc} */
    @Override
    public SpaceProperty getProperty(final String name)
    {
        // Yields null when there is no user space; otherwise whatever the user space returns from
        // getSpacePropertyOrDefault for this name.
        return fetchPropertyFromUserSpace(userSpace, name);
    }

    /** {@inheritDoc} */
    @Override
    public SpaceProperty getProperty(final String name,
            final SpaceProperty defaultProperty)
    {
        final SpaceProperty property = getProperty(name);
        // When SpaceProperty.isBlankOriginal reports the fetched property as blank, the caller's
        // default is returned instead of it.
        if (SpaceProperty.isBlankOriginal(property))
        {
            return defaultProperty;
        }
        return property;
    }

    /** {@inheritDoc} */
    @Override
    public String getPropertyAsString(final String name)
    {
        return fetchPropertyFromUserSpaceAsString(userSpace, name);
    }

    /** {@inheritDoc} */
    @Override
    public String getPropertyAsString(final PropertyResolveContext context,
            final String name)
    {
        // The resolve context is not used; the result equals that of the single-argument variant.
        return fetchPropertyFromUserSpaceAsString(userSpace, name);
    }

    /** {@inheritDoc} */
    @Override
    public String getPropertyAsString(final String name,
            final String defaultValue)
    {
        return fetchPropertyFromUserSpaceAsString(userSpace, name,
                defaultValue);
    }

    /** {@inheritDoc} */
    @Override
    public boolean getPropertyAsBoolean(final String name,
            final boolean defaultValue)
    {
        // The default is passed as "true" or "false" so the fallback parses back to it.
        // Boolean.valueOf yields true only for "true" ignoring case, so a stored "yes" gives
        // false.
        return Boolean.valueOf(fetchPropertyFromUserSpaceAsString(userSpace,
                name, String.valueOf(defaultValue)));
    }

    /**
     * Unlike the other getters this one may throw NumberFormatException; the two safe variants
     * below catch it and return their default.
     */
    public Integer getPropertyAsInteger(final String name,
            final Integer defaultValue) throws NumberFormatException
    {
        // The default is passed as text, so a missing property yields
        // String.valueOf(defaultValue). With a null default that text is "null", which
        // Integer.decode rejects, and the safe variant then returns null.
        final String valueString = fetchPropertyFromUserSpaceAsString(userSpace,
                name, String.valueOf(defaultValue));
        if (valueString == null)
        {
            return defaultValue;
        }

        // Integer.decode accepts decimal, hex with a 0x or # prefix and octal with a leading 0, so
        // "0x10" gives 16 and "010" gives 8.
        return Integer.decode(valueString);
    }

    /** {@inheritDoc} */
    @Override
    public Integer getPropertyAsIntegerSafe(final String name,
            final Integer defaultValue)
    {
        try
        {
            return getPropertyAsInteger(name, defaultValue);
        }
        catch (final NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getPropertyAsIntSafe(final String name, final int defaultValue)
    {
        try
        {
            // The int default is boxed so the fallback text decodes back to the same number:
            // default 5 with no property gives "5", then 5.
            return getPropertyAsInteger(name, Integer.valueOf(defaultValue))
                    .intValue();
        }
        catch (final NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getPropertyAsList(final String name,
            final String defaultValue)
    {
        final String stringValue =
                fetchPropertyFromUserSpaceAsString(userSpace, name,
                        defaultValue);
        // A null here only arises from a null default with no usable property, and it becomes an
        // empty list rather than null.
        if (stringValue == null)
        {
            return Collections.emptyList();
        }
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove elements.
        return Arrays.asList(Utils.splitByComma(stringValue));
    }

    @Override
    public Page calcFirstMatchingPage(final String pageTitle)
    {
        // No page search is done; this console always reports no match.
        return null;
    }

    @Override
    public ProjectdocSpaces calcDelegateSpaces()
    {
        // A new empty collection is created on each call, so a caller that adds to it affects no
        // other caller.
        final ProjectdocSpaces delegateSpaces = new ProjectdocSpaces();
        return delegateSpaces;
    }

    /** {@inheritDoc} */
    @Override
    public ProjectdocSpaces calcSearchSpaces(final boolean followLocalSpace)
    {
        // Search and reference closures both reduce to the empty delegate set, so followLocalSpace
        // has no effect here.
        return calcDelegateSpaces();
    }

    /** {@inheritDoc} */
    @Override
    public ProjectdocSpaces calcReferenceSpaces(final boolean followLocalSpace)
    {
        return calcDelegateSpaces();
    }

    // ********************************* Methods ****************************

    private String fetchPropertyFromUserSpaceAsString(
            final ProjectdocSpace userSpace, final String name)
    {
        // A null default means callers get null, not a fallback string, when the value is missing
        // or blank.
        return fetchPropertyFromUserSpaceAsString(userSpace, name, null);
    }

    private SpaceProperty fetchPropertyFromUserSpace(
            final ProjectdocSpace userSpace, final String name)
    {
        if (userSpace != null)
        {
            final SpaceProperty property =
                    userSpace.getSpacePropertyOrDefault(name);
            return property;
        }
        return null;
    }

    private String fetchPropertyFromUserSpaceAsString(
            final ProjectdocSpace userSpace, final String name,
            final String defaultValue)
    {
        final SpaceProperty spaceProperty =
                fetchPropertyFromUserSpace(userSpace, name);
        if (spaceProperty == null)
        {
            return defaultValue;
        }

        // A space property without a document property is treated like a missing one and yields
        // the default.
        final DocumentProperty property = spaceProperty.getProperty();
        if (property != null)
        {
            final String prop = property.getNormalizedOriginalValue();
            // Only the normalized original value counts; text of only whitespace is treated as
            // absent.
            if (StringUtils.isNotBlank(prop))
            {
                return prop;
            }
        }
        return defaultValue;
    }

    /**
     * Collects the properties of the user space, sorted.
     *
     * @return the (user space) properties.
     */
    private List<SpaceProperty> getPropertiesForDebug()
    {
        // Wraps each document property of the user space in a SpaceProperty bound to the user
        // space. The result is an empty list when there is no user space.
        final List<SpaceProperty> properties = new ArrayList<>();

        final Set<DocumentProperty> userPropertiesSet =
                userSpace != null ? userSpace.getDocument()
                        .getProjectdocDocument().getProperties() : null;
        if (userPropertiesSet != null)
        {
            for (final DocumentProperty property : userPropertiesSet)
            {
                final SpaceProperty spaceProperty =
                        new SpaceProperty(userSpace, property);
                properties.add(spaceProperty);
            }
        }
        // Orders by SpaceProperty's natural ordering, so the list is stable regardless of the
        // set's iteration order.
        Collections.sort(properties);

        return properties;
    }

    // ********************************* Features *******************************

    /** {@inheritDoc} */
    @Override
    public List<SpaceProperty> resolveProperties(
            final ConversionContext conversionContext)
    {
        // The conversion context is not used; the result is the sorted user space properties with
        // no inheritance applied.
        return getPropertiesForDebug();
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> getPropertyNames()
    {
        // The TreeSet drops duplicate names and returns them in natural string order.
        final Set<String> propertyNames = new TreeSet<>();

        final Set<DocumentProperty> userPropertiesSet =
                userSpace != null ? userSpace.getDocument()
                        .getProjectdocDocument().getProperties() : null;
        if (userPropertiesSet != null)
        {
            for (final DocumentProperty property : userPropertiesSet)
            {
                propertyNames.add(property.getName());
            }
        }

        return propertyNames;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConsoleCachable()
    {
        return cachable;
    }
}
