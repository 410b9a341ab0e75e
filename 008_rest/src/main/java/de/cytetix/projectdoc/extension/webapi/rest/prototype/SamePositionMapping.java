/*
 * Gives every property the same position, regardless of its name. Two shared instances cover
 * merging and replacing values, and fromString builds one from a position name, falling back to a
 * given default.
 */
package de.cytetix.projectdoc.extension.webapi.rest.prototype;

import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator;

import org.apache.commons.lang3.StringUtils;

public class SamePositionMapping implements PropertyPositionMapping
{
    public static final PropertyPositionMapping MERGE_VALUES =
        new SamePositionMapping(PropertyLocator.Position.MERGE_VALUES);
    public static final PropertyPositionMapping REPLACE_VALUES =
        new SamePositionMapping(PropertyLocator.Position.REPLACE_VALUES);

    private final PropertyLocator.Position position;

    public SamePositionMapping(PropertyLocator.Position position)
    {
        this.position = position;
    }

    @Override
    public PropertyLocator.Position getPositionFor(String propertyName)
    {
        return position;
    }

    public static PropertyPositionMapping fromString(String string,
        final PropertyPositionMapping defaultValue)
    {
        // Blank input returns defaultValue. So does a string that Position.from rejects with
        // IllegalArgumentException, which means an unrecognized value falls back quietly instead
        // of failing the request.
        if (StringUtils.isBlank(string))
        {
            return defaultValue;
        }
        try
        {
            final PropertyLocator.Position position = PropertyLocator.Position.from(string);
            return new SamePositionMapping(position);
        }
        catch (IllegalArgumentException e)
        {
            return defaultValue;
        }
    }

    @Override
    public String toString()
    {
        // Shows only the position, since that is the mapping's whole state.
        return position.toString();
    }
}
