package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.spaces.Space;

import javax.annotation.CheckForNull;

/**
 * Provides access to the space admin consoles of project documentation
 * spaces.
 */
public interface SpaceAdminCenter
{
    // ********************************* Methods ****************************

    SpaceAdminConsole ensureConsoleFor(ConversionContext conversionContext);

    /**
     * Returns the console for the context.
     *
     * @param conversionContext
     *            the context the macro is embedded in.
     * @return the console, or null if none is registered (yet).
     */
    @CheckForNull
    SpaceAdminConsole getConsoleFor(ConversionContext conversionContext);

    /**
     * Does the same as the one-argument form, but for an explicit space key.
     */
    SpaceAdminConsole ensureConsoleFor(ConversionContext conversionContext,
            String spaceKey);

    /**
     * Creates a new console each time rather than looking one up.
     */
    SpaceAdminConsole createConsoleFor(String spaceKey);

    SpaceAdminConsole createConsoleFor(ConversionContext conversionContext,
            String spaceKey);

    /**
     * Creates the console for a space already loaded, not one looked up by its key.
     */
    SpaceAdminConsole createConsoleFor(Space space);
}
