/*
 * Creates ProjectdocMacroContext instances for macro calls from three services kept in fields for
 * the creator's lifetime. Each call starts a fresh builder, adds the services plus the call's
 * parameters, conversion context and space console, and builds. No document is supplied, so
 * build() loads the page's properties document itself when the entity is a page.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

import java.util.Map;

public class ProjectdocMacroContextCreator
{
    private final SpaceAdminCenter spaceAdminCenter;

    private final ProjectdocDocumentService storeService;

    private final FeaturesService featuresService;

    // ****************************************************************************
    // Constructor
    // ****************************************************************************

    public ProjectdocMacroContextCreator(
            final SpaceAdminCenter spaceAdminCenter,
            final ProjectdocDocumentService storeService,
            final FeaturesService featuresService)
    {
        this.spaceAdminCenter = spaceAdminCenter;
        this.storeService = storeService;
        this.featuresService = featuresService;
    }

    // ****************************************************************************
    // Public methods
    // ****************************************************************************

    public ProjectdocMacroContext createProjectdocMacroContext(
            final Map<String, String> parameters, final String body,
            final ConversionContext conversionContext)
    {
        // Asks the admin center for the console that matches this conversion context before the
        // builder is filled.
        final SpaceAdminConsole console = spaceAdminCenter
                .ensureConsoleFor(conversionContext);
        // The with calls may come in any order, since build() reads all builder fields at once.
        final ProjectdocMacroContext.Builder builder = new ProjectdocMacroContext.Builder();
        builder.with(storeService).with(featuresService).withParameters(parameters)
                .withBody(body).with(conversionContext).with(spaceAdminCenter,
                        console);
        final ProjectdocMacroContext macroContext = builder.build();
        return macroContext;
    }

    /**
     * Variant for callers that already hold a console; no body is passed to the builder.
     */
    public ProjectdocMacroContext createProjectdocMacroContext(
            final Map<String, String> parameters,
            final ConversionContext conversionContext, final SpaceAdminConsole console)
    {
        final ProjectdocMacroContext.Builder builder = new ProjectdocMacroContext.Builder();
        builder.with(storeService).with(featuresService).withParameters(parameters)
                .with(conversionContext).with(spaceAdminCenter, console);
        final ProjectdocMacroContext macroContext = builder.build();
        return macroContext;
    }

}
