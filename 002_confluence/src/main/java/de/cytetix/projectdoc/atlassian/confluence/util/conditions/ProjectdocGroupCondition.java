/*
 * Decides whether a web UI element is shown by checking the current user, the page in the context,
 * whether that page is a projectdoc document, an optional permission and an optional list of
 * groups. The plugin framework calls init with the module parameters "group" and "permission",
 * which fill groupNames and permission. shouldDisplay then reads these fields on every call.
 * Checks run in a fixed order, the group lookups come last, and the first failing check hides the
 * element.
 */
package de.cytetix.projectdoc.atlassian.confluence.util.conditions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.MetricsWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows to display web items or other UI elements using plugin modules only for
 * specific groups.
 */
public class ProjectdocGroupCondition extends BaseConfluenceCondition {
    // ********************************* Fields *********************************

    // --- constants ------------------------------------------------------

    /**
     * The logger to send messages to.
     */
    private static final Logger LOG =
            LoggerFactory.getLogger(ProjectdocGroupCondition.class);

    // --- members --------------------------------------------------------

    /**
     * The permission manager to check the configured permission.
     */
    private PermissionManager permissionManager;

    /**
     * The permission to check, if configured.
     */
    private Permission permission = null;
    
    /**
     * List of group names which show the items.
     */
    private String[] groupNames;
    
    /**
     * The manager for static group related information.
     */
    private GroupManager groupManager;

    /**
     * Used to identify projectdoc page.
     */
    private ProjectdocMarkerSupport contentMarkerSupport;
    

    /**
     * Wrapper built in the constructor around the injected XhtmlContent; it is the content service
     * handed to the read-only page helper in shouldDisplay.
     */
    private MetricsWorkaround xhtmlContentNoMetrics;

    // ****************************** Initializer *******************************

    /**
     * The default constructor for IoC.
     * 
     * @param permissionManager
     *            the permission manager to check the configured permission.
     * @param groupManager
     *            the manager for static group related information.
     * @param contentMarkerSupport
     *            used to identify projectdoc page.
     * @param xhtmlContent
     *            the XHTML content service used to analyze pages.
     */
    public ProjectdocGroupCondition(final PermissionManager permissionManager,
            final GroupManager groupManager,
            final ProjectdocMarkerSupport contentMarkerSupport,
            final XhtmlContent xhtmlContent) {
        this.permissionManager = permissionManager;
        this.groupManager = groupManager;
        this.contentMarkerSupport = contentMarkerSupport;
        // The injected XhtmlContent is not kept itself; only this wrapper around it is stored and
        // used.
        this.xhtmlContentNoMetrics = new MetricsWorkaround(xhtmlContent);
    }

    // --- business -------------------------------------------------------

    @Override
    public void init(final Map<String, String> params)
            throws PluginParseException {
        // A missing or blank "group" parameter yields an empty array, which later means no group
        // restriction. init must run before shouldDisplay, or groupNames is still null when its
        // length is read.
        this.groupNames = createGroups(params.get("group"));

        // Any exception raised while resolving the permission name is rethrown as
        // PluginParseException with the original message and cause.
        try {
            final String permissionString = params.get("permission");
            // A blank or missing value leaves permission null, which turns off the permission
            // check in shouldDisplay.
            if (StringUtils.isNotBlank(permissionString)) {
                permission = Permission.forName(permissionString);
            }
        } catch (final Exception e) {
            throw new PluginParseException(
                    "Could not determine permission for projectdoc group condition: "
                            + e.getMessage(),
                    e);
        }

        // Base initialization runs only after both parameters were parsed, so a bad permission
        // name stops init before it.
        super.init(params);
    }

    /**
     * Splits a comma-separated list such as "admins,editors" with Utils.splitByComma; blank input
     * gives an empty array rather than null.
     */
    private String[] createGroups(final String groups) {
        if (StringUtils.isBlank(groups)) {
            return new String[] {};
        }

        return Utils.splitByComma(groups);
    }

    /**
     * Returns true only if a user is logged in, the context carries a page, that page is a
     * projectdoc document, any configured permission is granted on it, and either no groups are
     * configured or the user belongs to at least one of them.
     */
    @Override
    protected boolean shouldDisplay(final WebInterfaceContext context) {
        final ConfluenceUser user = context.getCurrentUser();
        if (user == null) {
            return false;
        }

        final AbstractPage page = context.getPage();
        if (page == null) {
            return false;
        }

        // A new helper is created on each call in read-only mode; a page that is not a projectdoc
        // document hides the element regardless of permission and groups.
        final ProjectdocPageHelper projectdocPageHelper = ProjectdocPageHelper.readOnlyMode(xhtmlContentNoMetrics, contentMarkerSupport);
        if (!projectdocPageHelper.isProjectdocDocument(page)) {
            return false;
        }

        // The permission is checked for this user against this page.
        if (permission != null) {
            final boolean hasPermission = permissionManager.hasPermission(user,
                    permission, page);
            if (!hasPermission) {
                return false;
            }
        }
        
        // With no groups configured, every user who passed the checks above sees the element.
        if (groupNames.length == 0) {
            return true;
        }

        // Groups are tried in configured order and the first one containing the user shows the
        // element; with "a,b", a group "a" that does not exist is skipped and membership in "b"
        // decides.
        for (final String groupName : groupNames) {
            try {
                final Group group = groupManager.getGroup(groupName);
                if (group == null) {
                    continue;
                }

                final boolean isMember = groupManager.hasMembership(group, user);
                if (!isMember) {
                    continue;
                }

                return true;
            } catch (final Exception e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Cannot resolve group name {}: {}", groupName,
                            e.getMessage());
                }
            }
        }

        // Reached when no configured group exists or contains the user, or every lookup failed.
        return false;
    }
}
