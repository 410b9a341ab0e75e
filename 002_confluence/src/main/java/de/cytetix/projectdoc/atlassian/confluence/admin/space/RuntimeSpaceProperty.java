package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A property that is completely computed at runtime and not backed by an actual
 * document property in the document.
 */
public class RuntimeSpaceProperty extends SpaceProperty
{
    // ********************************* Fields *********************************

    /** The name of the runtime property for the space delegate closure. */
    public static final String SP_DELEGATE_SPACE_CLOSURE =
            "projectdoc.delegate-space-closure";

    /** The name of the runtime property for the space search closure. */
    public static final String SP_SEARCH_SPACE_CLOSURE =
            "projectdoc.search-space-closure";

    /** The name of the runtime property for the space reference closure. */
    public static final String SP_REFERENCE_SPACE_CLOSURE =
            "projectdoc.reference-space-closure";

    // ****************************** Constructors ******************************

    public RuntimeSpaceProperty(final DocumentProperty property)
    {
        // Having no source space marks the property as artificial in
        // ProjectdocSpaces.isArtificialOrInRootSpace.
        super(null, property);
    }

    // ********************************* Methods ****************************

    public static RuntimeSpaceProperty fake(final String name,
            final String value)
    {
        // The value is stored as a plain literal and not parsed.
        final DocumentProperty documentProperty =
                DocumentProperty.createProperty(name,
                        DocumentPropertyValue.createPlainLiteral(value));
        return new RuntimeSpaceProperty(documentProperty);
    }

    public static void provideRuntimeSpaceProperties(
            final SpaceAdminConsole console,
            final List<SpaceProperty> spaceProperties)
    {
        // The delegate closure is added first, then the search closure; the reference closure is
        // not added here.
        final SpaceProperty delegateSpacesProperty =
                calcDelegateSpaceClosure(console);
        spaceProperties.add(delegateSpacesProperty);

        final SpaceProperty searchSpacesProperty =
                calcSearchSpaceClosure(console);
        spaceProperties.add(searchSpacesProperty);
    }

    /**
     * Tries to resolve fake properties or defers to the console for real
     * property resolution.
     *
     * @param console
     *            the console to resolve the property with.
     * @param name
     *            the name of the space property to resolve.
     * @return the property as registered, or <code>null</code> if no such
     *         property exists.
     */
    @Nullable
    public static SpaceProperty resolveSpaceProperty(
            final SpaceAdminConsole console, final String name)
    {
        // Closure names are computed on every lookup and never read from the documents, so a
        // stored property with such a name is never returned.
        if (SP_DELEGATE_SPACE_CLOSURE.equals(name))
        {
            return calcDelegateSpaceClosure(console);
        }
        else if (SP_SEARCH_SPACE_CLOSURE.equals(name))
        {
            return calcSearchSpaceClosure(console);
        }
        else if (SP_REFERENCE_SPACE_CLOSURE.equals(name))
        {
            return calcReferenceSpaceClosure(console);
        }
        return console.getProperty(name);
    }

    // ********************************* Closure expansion **********************

    public static SpaceProperty calcSearchSpaceClosure(
            final SpaceAdminConsole console)
    {
        final ProjectdocSpaces searchSpaces = console.calcSearchSpaces();
        return SpaceProperty.fake(SP_SEARCH_SPACE_CLOSURE,
                searchSpaces.toSpaceKeys());
    }

    public static SpaceProperty calcReferenceSpaceClosure(
            final SpaceAdminConsole console)
    {
        // The local reference definition is always followed.
        final ProjectdocSpaces searchSpaces = console.calcReferenceSpaces(true);
        return SpaceProperty.fake(SP_REFERENCE_SPACE_CLOSURE,
                searchSpaces.toSpaceKeys());
    }

    public static SpaceProperty calcDelegateSpaceClosure(
            final SpaceAdminConsole console)
    {
        final ProjectdocSpaces delegateSpaces = console.calcDelegateSpaces();
        return SpaceProperty.fake(SP_DELEGATE_SPACE_CLOSURE,
                delegateSpaces.toSpaceKeys());
    }
}
