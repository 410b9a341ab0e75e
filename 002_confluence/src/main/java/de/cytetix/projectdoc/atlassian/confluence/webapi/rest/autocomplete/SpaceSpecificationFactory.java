/*
 * Decides which spaces an autocomplete search covers. When the request names neither a single
 * space key nor a list of keys, the delegate spaces that the space admin console computes for the
 * conversion context are used as already validated keys. Otherwise the given key and key list are
 * parsed in SEARCH_SPACE mode with the space and label managers.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.ProjectdocSpaces;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates space key specifications for the autocomplete REST service.
 */
public final class SpaceSpecificationFactory
{
    // ********************************* Fields *********************************

    private final SpaceAdminCenter spaceAdminCenter;

    private final SpaceManager spaceManager;
    private final LabelManager labelManager;

    // ****************************** Initializer *******************************

    public SpaceSpecificationFactory(final SpaceAdminCenter spaceAdminCenter,
            final SpaceManager spaceManager, final LabelManager labelManager)
    {
        this.spaceAdminCenter = spaceAdminCenter;
        this.spaceManager = spaceManager;
        this.labelManager = labelManager;
    }

    // ********************************* Methods ********************************

    public SpaceKeysSpecification createSpaceSpecification(final ConversionContext conversionContext,
            final String spaceKey, final String spaceKeys)
    {
        final SpaceKeysSpecification spaceKeySpec;
        // Both values must be blank for the delegate spaces to apply; a single non-blank value,
        // even if it is only spaceKeys, switches to parsing.
        if (StringUtils.isBlank(spaceKey) && StringUtils.isBlank(spaceKeys))
        {
            final SpaceAdminConsole console =
                    spaceAdminCenter.ensureConsoleFor(conversionContext);
            final ProjectdocSpaces delegateSpaces = console.calcDelegateSpaces();
            spaceKeySpec = SpaceKeysSpecification
                    .fromValidatedSpaceKeys(delegateSpaces.getSpaceKeys());
        }
        else
        {
            // The managers are needed only on this path; the delegate path uses the console alone.
            SpaceKeysSpecification.SpecificationContext specContext =
                    new SpaceKeysSpecification.SpecificationContext(SpaceKeysSpecification.Mode.SEARCH_SPACE, spaceManager, labelManager, conversionContext);
            spaceKeySpec =
                    SpaceKeysSpecification.fromString(specContext, spaceKey, spaceKeys);
        }

        return spaceKeySpec;
    }
}
