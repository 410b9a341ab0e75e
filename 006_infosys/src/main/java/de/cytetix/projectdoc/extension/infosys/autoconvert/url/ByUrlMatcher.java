package de.cytetix.projectdoc.extension.infosys.autoconvert.url;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Creates JSON representations of macros and holds a register for those
 * implementations.
 */
public interface ByUrlMatcher {
    // ********************************** Methods ********************************

    /**
     * Calculates and the JSON representation of the information system macro
     * assciated with the given URL.
     * 
     * @param console the console to access space properties or content of the
     *            current space.
     * @param desc the URL descriptor associated with the information system.
     * @return the JSON representation or {@code null} if the matched URL cannot
     *         be matched to this information system.
     */
    @Nullable
    String matchToJson(SpaceAdminConsole console, UrlDescriptor desc);

    /**
     * Registers itself with the registry. The keys are the IDs or the type of
     * the associated information system.
     * 
     * @param matchers the map to register with this instance.
     */
    void register(Map<String, ByUrlMatcher> matchers);

    /**
     * Checks whether this matcher recognizes URLs on its own, so that it may
     * be tried for URLs of any information system.
     * 
     * @return {@code true} if this matcher is tried as a fallback;
     *         {@code false} otherwise.
     */
    boolean hasSignificantUrl();
}
