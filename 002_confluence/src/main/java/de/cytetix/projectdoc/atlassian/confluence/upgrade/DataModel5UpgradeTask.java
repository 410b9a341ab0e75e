/*
 * Upgrades projectdoc's stored document data to data model 5 by running a space refresh in upgrade
 * mode through RebuildSpacesService. The plugin framework reads getBuildNumber and getPluginKey
 * and calls doUpgrade, and the build number comes from getBuildNumberInternal, which system
 * properties can override or force to 0. doUpgrade first checks the platform dependency report and
 * throws before anything starts if that report shows issues. It then builds a RefreshSpacesConfig,
 * optionally limited to given space keys, and hands it to execute. execute starts the task and
 * turns its state (still running, failed or succeeded) into log entries and an optional message.
 */
package de.cytetix.projectdoc.atlassian.confluence.upgrade;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.DocumentProcessingMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.RebuildSpacesService;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.RefreshSpacesConfig;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.ApplicationUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.status.ProjectdocPlatformManager;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate.PlatformAddonDepencencyValidationReport;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.SystemResource;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Porovides an upgrade task for the projectdoc product to migrate from datamodel
 * 4 to datamodel 5. With this upgrade, the active objects for projectdoc will
 * be migrated.
 */
public class DataModel5UpgradeTask implements PluginUpgradeTask {
    // ********************************** Fields *********************************

    /**
     * The build number used if no valid version is enforced.
     */
    private static final int DEFAULT_VERSION = 5_000_00_020;

    /**
     * The logger.
     */
    private static final Logger LOG =
            LoggerFactory.getLogger(DataModel5UpgradeTask.class);

    /**
     * The name of the process.
     */
    private static final String PROCESS_NAME = "AO Table Migration 4->5";

    /**
     * The name of the task.
     */
    private static final String TASK_NAME = "projectdoc-refresh";

    /**
     * The system property to skip the upgrade (if set to true).
     */
    private static final String SP_UPGRADE_SKIP_AUTO =
            SystemResource.createSystemPropertyName("upgrade.skip-auto");

    /**
     * The system property to enforce the version to upgrade to.
     */
    private static final String SP_UPGRADE_ENFORCED_VERSION =
            SystemResource.createSystemPropertyName("upgrade.enforced-version");

    /**
     * The system property holding the space keys to update.
     */
    private static final String SP_UPGRADE_SPACE_KEYS =
            SystemResource.createSystemPropertyName("upgrade.spaceKeys");

    /**
     * Provides global settings.
     */
    private final SettingsManager settingsManager;

    /**
     * Provides i18n text services.
     */
    private final I18nService i18nService;

    /**
     * The service providing reindexing functionality.
     */
    private final RebuildSpacesService rebuildSpacesService;

    /**
     * Provides access to environment status.
     */
    private final ProjectdocPlatformManager platformManager;

    // ****************************** Initialization *****************************

    /**
     * Default constructor for framework instantiation.
     *
     * @param settingsManager
     *          provides settings.
     * @param i18nService
     *          provides i18n text.
     * @param rebuildSpacesService
     *          the service providing reindexing functionality.
     * @param platformManager
     *          provides access to environment status.
     */
    public DataModel5UpgradeTask(final SettingsManager settingsManager,
        final I18nService i18nService,
        final RebuildSpacesService rebuildSpacesService,
        final ProjectdocPlatformManager platformManager) {
        this.settingsManager = settingsManager;
        this.i18nService = i18nService;
        this.rebuildSpacesService = rebuildSpacesService;
        this.platformManager = platformManager;
    }

    // ********************************* Methods *********************************

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBuildNumber() {
        // Passing true lets the skip warning be logged only on this framework-facing call, and not
        // each time the build number is written into a log line.
        return getBuildNumberInternal(true);
    }

    /**
     * Provides the version to use for the items in the log and entries.
     *
     * @param publicUse
     *            only {@code true}, of the caller is an external method.
     * @return the version.
     */
    private int getBuildNumberInternal(final boolean publicUse) {
        // The skip check wins over any enforced version: with skip set, the enforced-version
        // property is never read. Only the exact lowercase string 'true' counts, so 'TRUE' or
        // 'yes' fall through.
        if ("true".equals(System.getProperty(SP_UPGRADE_SKIP_AUTO))) {
            if (publicUse && LOG.isWarnEnabled()) {
                LOG.warn("Autoupgrade is skipped since system property '{}' is set to 'true'."
                    + " Please start the upgrade process manually.",
                    SP_UPGRADE_SKIP_AUTO);
            }
            // Returns 0 instead of a real build number, and the warning above asks for a manual
            // start instead.
            return 0;
        }

        final String enforcedVersion =
                System.getProperty(SP_UPGRADE_ENFORCED_VERSION);
        // A blank or unset property falls through to DEFAULT_VERSION.
        if (StringUtils.isNotBlank(enforcedVersion)) {
            try {
                // For example '500000021' yields 500000021. Input is not trimmed, so ' 5 ',
                // letters or a value above Integer.MAX_VALUE throw and are logged below.
                return Integer.parseInt(enforcedVersion);
            } catch (final NumberFormatException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Cannot parse version '{}' provided by system property {}."
                        + " Returning {} as default for task.",
                        enforcedVersion, SP_UPGRADE_ENFORCED_VERSION,
                        DEFAULT_VERSION);
                }
            }
        }

        // Reached when neither property applies or the enforced value could not be parsed.
        return DEFAULT_VERSION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getShortDescription() {
        return "Migrates the AO tables of version 4 of the projectdoc Toolbox to version 5.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // Log lines call getBuildNumberInternal(false) so the skip warning is not repeated; with
        // skip set, this logs build number 0.
        if (LOG.isInfoEnabled()) {
            LOG.info("Starting upgrade process '{}' ({}) to build number '{}' ...",
                PROCESS_NAME, getShortDescription(),
                getBuildNumberInternal(false));
        }

        final PlatformAddonDepencencyValidationReport report =
                platformManager.getReport();
        // The check runs before the refresh config is built, so with dependency issues no task is
        // started and the IllegalStateException propagates out of doUpgrade to the framework,
        // while the full report goes to the error log.
        if (report.hasDependencyIssue()) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Cannot upgrade due to dependency issues!"
                    + " Please refer to the release notes for version 5.0"
                    + " of the projectdoc Toolbox at https://docs.example/confluence/x/X4AmCQ"
                    + " for further information.\n****************************************{}"
                    + "\n****************************************", report);
            }
            throw new IllegalStateException(
                "Cannot upgrade to dependency issues. Please refer to the log for details.");
        }

        // TASK_NAME names the refresh task, the second argument describes it, and UPGRADE mode
        // selects how documents are processed.
        final RefreshSpacesConfig.Builder builder = RefreshSpacesConfig.Builder
            .a(TASK_NAME,
                "Running upgrade task for document table version 4 to version 5",
                true)
            .withMode(DocumentProcessingMode.UPGRADE);

        final String spaceKeysAsString =
                System.getProperty(SP_UPGRADE_SPACE_KEYS);
        // Space keys come only from this system property; a value like 'ABC,XYZ' is split on
        // commas. If the property is blank or splits to an empty list, withSpaceKeys is never
        // called and the builder keeps its own space selection.
        if (StringUtils.isNotBlank(spaceKeysAsString)) {
            final List<String> spaceKeys =
                    Utils.splitByCommaToList(spaceKeysAsString);
            if (!spaceKeys.isEmpty()) {
                builder.withSpaceKeys(spaceKeys);
            }
        }

        final RefreshSpacesConfig config = builder.build();
        return execute(config);
    }

    /**
     * Executes the document refresh task.
     *
     * @param config
     *          the configuration of the task.
     * @return a list of messages describing details about the result of the
     *         tasks.
     */
    private Collection<Message> execute(final RefreshSpacesConfig config) {
        // The I18N bean is created up front because both the started branch and the failed branch
        // need translated text.
        final I18NBean i18n = i18nService.createI18n();
        final RebuildSpacesService.TaskTracker taskTracker =
                rebuildSpacesService.startTask(config);
        // The task is inspected right after startTask returns, so which branch runs depends on
        // whether it has already finished by then.
        final LongRunningTask task = taskTracker.getTask();
        // Still running: the upgrade is reported as started, not done, and the framework receives
        // no messages; the outcome only shows in the background task.
        if (!task.isComplete()) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Upgrade process '{}' to build number '{}' has been started as a background (long running) task '{}'!",
                    PROCESS_NAME, getBuildNumberInternal(false),
                    task.getName());
            }

            final String baseUrl =
                    settingsManager.getGlobalSettings().getBaseUrl();
            // The rebuild servlet URL is built from the global base URL and passed into the
            // message text so the log points to where the rebuild can be followed.
            final String restServiceUrl = baseUrl + "/plugins/servlet/projectdoc/rebuild";
            final String messageKey =
                    "de.cytetix.projectdoc.atlassian.confluence.upgrade.projectdoc-4-to-5-upgrade.started";
            // The four arguments fill the started message's placeholders in order: process name,
            // build number, task name and servlet URL.
            final String messageText =
                    i18n.getText(messageKey, new Object[] {PROCESS_NAME,
                        getBuildNumberInternal(false), task.getName(), restServiceUrl});
            // The started notice is logged at warn level, so it still appears when info logging is
            // off.
            if (LOG.isWarnEnabled()) {
                LOG.warn(messageText);
            }

            return Collections.emptyList();
        }

        // Finished but unsuccessful: a single ProjectdocUpgradeMessage carrying the translated
        // text, its key and the process name is returned as the framework's result.
        if (!task.isSuccessful()) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Upgrade process '{}' to build number '{}' was NOT SUCCESSFUL!",
                    PROCESS_NAME, getBuildNumberInternal(false));
            }

            final String messageKey =
                    "de.cytetix.projectdoc.atlassian.confluence.upgrade.projectdoc-4-to-5-upgrade.failed";
            final String messageText =
                    i18n.getText(messageKey, new Object[] {PROCESS_NAME});
            final Message message = new ProjectdocUpgradeMessage(messageText,
                    messageKey, PROCESS_NAME);
            return Collections.singletonList(message);
        }

        // Finished and successful: the result is only logged, and the empty list means no
        // messages.
        if (LOG.isInfoEnabled()) {
            LOG.info("Upgrade process '{}' to build number '{}' was successful!",
                PROCESS_NAME, getBuildNumberInternal(false));
        }
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPluginKey() {
        // The plugin key is taken from ApplicationUtils rather than held in this class.
        return ApplicationUtils.getPluginKey();
    }
}
