package de.cytetix.projectdoc.extension.infosys.autoconvert;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

/**
 * Easy access to the space properties for the autoconvert handling.
 */
public class AutoconvertSpaceProperties {
    /**
     * The name of the component to access its associated space properties.
     */
    private static final String COMPONENT_PREFIX =
            "projectdoc.extension.information-systems.autoconvert";

    /**
     * Whether the resources should be checked for existance.
     */
    public static final PropertyName CHECK_RESOURCES_PER_DEFAULT =
            new PropertyName(COMPONENT_PREFIX + ".check-resources", "check",
                    false, "false");

    /**
     * Returns whether the autoconvert should check external resources by
     * default.
     * 
     * @param console the console to access the space properties.
     * @return {@code true} if the autonconvert should check external resources
     *         by default; {@code false} otherwise.
     */
    public static boolean isCheckPerDefault(final SpaceAdminConsole console) {
        // The stored default string is parsed with Boolean.valueOf, so any value other than "true"
        // (ignoring case) gives false.
        final boolean value =
                console.getPropertyAsBoolean(
                        CHECK_RESOURCES_PER_DEFAULT.getName(),
                        Boolean.valueOf(
                                CHECK_RESOURCES_PER_DEFAULT.getDefaultParameterValue()));
        return value;
    }

}
