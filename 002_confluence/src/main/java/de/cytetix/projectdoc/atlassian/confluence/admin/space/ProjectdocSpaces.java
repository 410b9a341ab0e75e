/*
 * Holds spaces in insertion order keyed by space key, and treats the first added space as the
 * root. Callers fill it with add and can use traverse to record visited keys, so a walk over
 * delegate spaces handles each key once. getProperty walks the spaces in order and returns the
 * first hit. Spaces after the first count only for properties that are not space-local. A
 * PropertySearchContext passed along the walk collects a fallback default. The aggregate methods
 * merge names and property maps across all spaces.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * The spaces known as from a project documentation space root as when traversed
 * by its delegate spaces.
 */
public class ProjectdocSpaces implements Iterable<ProjectdocSpace>
{
    // ********************************* Fields *********************************

    private final LinkedHashMap<String, ProjectdocSpace> spaces = new LinkedHashMap<>();
    /**
     * Kept apart from spaces; clear empties spaces only, so keys traversed before a clear still
     * make traverse return false.
     */
    private final Set<String> traversedSpaceKeys = new HashSet<String>();

    // ********************************* Methods ****************************

    public boolean isArtificialOrInRootSpace(final SpaceProperty property)
    {
        final SpacePropertiesSource propertySpace = property.getSpace();
        // A property with no space counts as artificial and is accepted without comparing keys.
        if (propertySpace == null)
        {
            return true;
        }

        if (!spaces.isEmpty())
        {
            // The root is the first inserted space, because a LinkedHashMap iterates in insertion
            // order.
            final ProjectdocSpace rootSpace = spaces.values().iterator().next();
            final String rootSpaceKey = rootSpace.getKey();
            return rootSpaceKey.equals(propertySpace.getKey());
        }

        // With no spaces there is no root, so a property bound to a space is never reported as in
        // it.
        return false;
    }

    // ********************************* Inner classes **************************

    static final class PropertySearchContext
    {
        private SpaceProperty defaultProperty;

        void setDefault(final SpaceProperty property)
        {
            // Only the first default offered is kept, so the earliest space in the walk supplies
            // the fallback.
            if (this.defaultProperty == null)
            {
                this.defaultProperty = property;
            }
        }

        SpaceProperty getDefaultProperty()
        {
            return defaultProperty;
        }
    }

    // ********************************* Methods ****************************

    public boolean containsSpaceWithKey(final String spaceKey)
    {
        return spaces.containsKey(spaceKey);
    }

    public boolean traverse(final String spaceKey)
    {
        // Set.add returns false for a key already recorded, which lets a traversal stop on cycles
        // between spaces.
        return traversedSpaceKeys.add(spaceKey);
    }

    public void add(final ProjectdocSpace projectdocSpace)
            throws NullPointerException
    {
        if (projectdocSpace == null)
        {
            throw new NullPointerException(
                    "The added projectdoc space must not be null");
        }
        // A second space with the same key replaces the stored value but keeps the first one's
        // position, so the root does not change.
        spaces.put(projectdocSpace.getKey(), projectdocSpace);
    }

    public void clear()
    {
        spaces.clear();
    }

    public int size()
    {
        return spaces.size();
    }

    /** {@inheritDoc} */
    @Override
    public Iterator<ProjectdocSpace> iterator()
    {
        return spaces.values().iterator();
    }

    // ********************************* Properties *****************************

    @Nullable
    public SpaceProperty getPropertyFromDelegatesOnly(final String name)
    {
        return getProperty(false, name);
    }

    @Nullable
    public SpaceProperty getProperty(final String name)
    {
        return getProperty(true, name);
    }

    @Nullable
    private SpaceProperty getProperty(final boolean allowImmediateSpace,
            final String name)
    {
        final PropertySearchContext context = new PropertySearchContext();
        int counter = 0;
        for (final ProjectdocSpace projectdocSpace : spaces.values())
        {
            counter++;
            // In delegates-only mode the first space, the immediate one, is skipped, so the loop
            // starts with counter 2.
            if (!allowImmediateSpace && counter < 2)
            {
                continue;
            }
            final SpaceProperty resultProperty =
                    projectdocSpace.getSpaceProperty(context, name);
            // The first space may return any property, later ones only non-local ones. A
            // space-local "x" defined only in the second space is passed over, and the walk
            // continues toward a later hit or the collected default.
            if (resultProperty != null
                    && (counter == 1 || !resultProperty.isSpaceLocal()))
            {
                return resultProperty;
            }
        }
        // Null when no space matched and none offered a default.
        return context.getDefaultProperty();
    }

    // ********************************* Features *******************************

    public List<String> getSpaceKeys()
    {
        // A copy, so callers may change the list without affecting this collection.
        return new ArrayList<String>(spaces.keySet());
    }

    public String getSpaceKeysAsString()
    {
        final StringBuilder buffer = new StringBuilder(64);
        for (final String key : spaces.keySet())
        {
            buffer.append(key).append(", ");
        }

        final int length = buffer.length();
        // Strips the trailing separator: keys A and B build "A, B, " and end as "A, B"; with no
        // spaces the result is "".
        if (length > 2)
        {
            buffer.setLength(length - 2);
        }

        return buffer.toString();
    }

    public Map<String, SpaceProperty> getProperties()
    {
        final Map<String, SpaceProperty> properties =
                new HashMap<String, SpaceProperty>();

        for (final ProjectdocSpace projectdocSpace : spaces.values())
        {
            // HashMap.putAll lets later spaces overwrite entries of the same name from earlier
            // ones.
            properties.putAll(projectdocSpace.getSpacePropertyMap());
        }

        return properties;
    }

    public Set<String> getPropertyNames()
    {
        final Set<String> propertyNames = new TreeSet<String>();

        for (final ProjectdocSpace projectdocSpace : spaces.values())
        {
            // The TreeSet merges duplicate names across spaces and sorts them.
            propertyNames.addAll(projectdocSpace.getSpacePropertyNames());
        }

        return propertyNames;
    }

    public String toSpaceKeys()
    {
        return Utils.toCommaCollection(spaces.keySet());
    }

    @Override
    public String toString()
    {
        return "Spaces: " + spaces;
    }
}
