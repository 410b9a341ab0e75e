/*
 * Turns a space-closure identifier into the list of space keys it names, using the console given
 * at construction. The identifier comes from the space-closure macro parameter or straight from a
 * caller. "space-default" is replaced by the console's default-space-closure property. The
 * identifiers search-space, self-space and reference-space select the console's search spaces, its
 * own space or its reference spaces. Any other value yields the delegate spaces.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SpaceClosureExpander
{
    // ********************************* Fields *********************************

    private static final String PARAM_SPACE_CLOSURE = "space-closure";

    private final SpaceAdminConsole console;

    // ****************************** Constructors ******************************

    public SpaceClosureExpander(final SpaceAdminConsole console)
    {
        this.console = console;
    }

    // ********************************* Methods ****************************

    public List<String> expandClosure(final Map<String, String> parameters)
    {
        // "space-default" is the fallback handed to MacroUtils.getParameter for the space-closure
        // parameter, which sends the lookup on to the console property.
        final String rawSpaceClosureIdentifier =
                MacroUtils.getParameter(parameters, PARAM_SPACE_CLOSURE,
                        "space-default");
        final String spaceClosureParam =
                calcSpaceClosureIdentifier(rawSpaceClosureIdentifier);
        final List<String> spaceClosure = calcSpaceClosure(spaceClosureParam);
        return spaceClosure;
    }

    public List<String> expandClosure(final String rawSpaceClosureIdentifier)
    {
        final String spaceClosureIdentifier =
                calcSpaceClosureIdentifier(rawSpaceClosureIdentifier);
        final List<String> spaceClosure = calcSpaceClosure(spaceClosureIdentifier);
        return spaceClosure;
    }

    // ********************************* Closure expansion **********************

    private String calcSpaceClosureIdentifier(
            final String rawSpaceClosureIdentifier)
    {
        String spaceClosureIdentifier = rawSpaceClosureIdentifier;
        if ("space-default".equals(rawSpaceClosureIdentifier))
        {
            // "delegate-space" is the fallback handed to the console when the
            // default-space-closure property gives no value.
            spaceClosureIdentifier =
                    console.getPropertyAsString("default-space-closure",
                            "delegate-space");
        }

        // A null raw identifier, or a null from the console, becomes "delegate-space" so
        // calcSpaceClosure always gets a string.
        if (null == spaceClosureIdentifier)
        {
            return "delegate-space";
        }
        return spaceClosureIdentifier;
    }

    private List<String> calcSpaceClosure(final String spaceClosureParam)
    {
        final List<String> spaceClosure;
        if ("search-space".equals(spaceClosureParam))
        {
            spaceClosure = console.calcSearchSpaces().getSpaceKeys();
        }
        else if ("self-space".equals(spaceClosureParam))
        {
            // self-space yields at most one key, and an empty list when the console has no space.
            spaceClosure = new ArrayList<>(1);
            final Space space = console.getSpace();
            if (space != null)
            {
                final String spaceKey = space.getKey();
                spaceClosure.add(spaceKey);
            }
        }
        else if ("reference-space".equals(spaceClosureParam))
        {
            spaceClosure = console.calcReferenceSpaces().getSpaceKeys();
        }
        else
        {
            // Reached for "delegate-space" and for any unrecognised identifier, so a typo silently
            // gives the delegate closure.
            spaceClosure = console.calcDelegateSpaces().getSpaceKeys();
        }
        return spaceClosure;
    }
}
