package de.cytetix.projectdoc.extension.maven.projects.task;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.MapContextAdapter;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.MetricsWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.service.tasktracker.CreationTrackerStoreService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.ProjectBuilderPages;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.maven.projects.ArtifactRepositoryService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Launches an import of a Maven project to Confluence.
 * <p>
 * This service detects the context of a version change and performs the import
 * of the project as a long-running task.
 * </p>
 */
public class ProjectImportLauncher
{
  // ********************************* Fields *********************************

  private final LocaleManager localeManager;

  /**
   * The factory passed to each task for localized texts within the background job.
   */
  private final I18NBeanFactory i18nBeanFactory;

  private final LongRunningTaskManager longRunningTaskManager;

  private final TransactionTemplate transactionTemplate;

  /**
   * The page store shared by the document creator and the import task.
   */
  private final PageManager pageManager;

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final ProjectdocDocumentService projectdocService;

  private final AttachmentManager attachmentManager;

  private final ProjectdocUser user;

  private final I18nService i18nService;

  private final XhtmlContent xhtmlContent;

  private final ArtifactRepositoryService artifactRepositoryService;

  private final CreationTrackerStoreService trackerStoreService;

  /**
   * The service passed to each task that builds the project pages.
   */
  private final ProjectBuilderPages projectBuilder;

  // ****************************** Inner Classes *****************************

  // ****************************** Initializer *******************************

  /**
   * Default constructor.
   *
   * @param localeManager
   *          the service to determine the locale for the user.
   * @param i18nBeanFactory
   *          the factory to create an internationalization bean for
   *          localizations.
   * @param longRunningTaskManager
   *          the service to manage long running jobs in the background.
   * @param transactionTemplate
   *          the template to start a transaction.
   * @param pageManager
   *          the service to store Confluence pages.
   * @param spaceAdminCenter
   *          the service to access meta data provided by Confluence for a
   *          space.
   * @param spaceManager
   *          the service to access space information.
   * @param projectdocService
   *          the service to query for meta data about Confluence pages stored
   *          in the database.
   * @param attachmentManager
   *          the manager for attachments to create in Confluence.
   * @param user
   *          the selected user in the ProjectDoc context.
   * @param i18nService
   *          the service to access localized strings identified by a key.
   * @param xhtmlContent
   *          the service to modify Confluence page content in XHTML.
   * @param artifactRepositoryService
   *          the service to access the repository.
   * @param trackerStoreService
   *          the service to store the progress of the import.
   * @param projectBuilder
   *          the service to build project pages.
   */
  @SuppressFBWarnings("EI_EXPOSE_REP")
  public ProjectImportLauncher(final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final LongRunningTaskManager longRunningTaskManager,
      final TransactionTemplate transactionTemplate,
      final PageManager pageManager, final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager,
      final ProjectdocDocumentService projectdocService,
      final AttachmentManager attachmentManager, final ProjectdocUser user,
      final I18nService i18nService, final XhtmlContent xhtmlContent,
      final ArtifactRepositoryService artifactRepositoryService,
      final CreationTrackerStoreService trackerStoreService,
      final ProjectBuilderPages projectBuilder)
  {
    this.localeManager = localeManager;
    this.i18nBeanFactory = i18nBeanFactory;
    this.longRunningTaskManager = longRunningTaskManager;
    this.transactionTemplate = transactionTemplate;
    this.pageManager = pageManager;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.projectdocService = projectdocService;
    this.attachmentManager = attachmentManager;
    this.user = user;
    this.i18nService = i18nService;
    this.xhtmlContent = xhtmlContent;
    this.artifactRepositoryService = artifactRepositoryService;
    this.trackerStoreService = trackerStoreService;
    this.projectBuilder = projectBuilder;
  }

  // ****************************** Inner Classes *****************************

  // *********************************** API **********************************

  // --- get&set --------------------------------------------------------------

  // --- to string ------------------------------------------------------------

  // --- business -------------------------------------------------------------

  /**
   * Launches the import of a Maven artifact as an alternative to create a new
   * version page manually.
   *
   * @param event
   *          the event object of the creation event in the context of a Project
   *          version page.
   * @return the task id of the background job.
   */
  public LongRunningTaskId doImportProjectTask(
      final BlueprintPageCreateEvent event)
  {
    final MapContextAdapter context = new MapContextAdapter(event.getContext());
    // Only imports triggered by a blueprint event ask for a page refresh; the direct overload
    // leaves the context unchanged.
    context.put("request-page-refresh", "true");
    return doImportProjectTask(context, event.getPage());
  }

  /**
   * Launches the import of a Maven artifact as an alternative to create a new
   * version page manually.
   *
   * @param context
   *          the context of information about the page creation.
   * @param versionPage
   *          the version page created.
   * @return the task id of the background job.
   */
  public LongRunningTaskId doImportProjectTask(final ProjectDocContext context,
      final Page versionPage)
  {
    // A new document creator is built for every import, so each task gets its own instance.
    final PropertiesDocumentCreator creator =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager,
            new MetricsWorkaround(xhtmlContent), projectdocService);

    // The import runs in the background as the given projectdoc user, targeting the version page
    // that was just created.
    final ImportProjectTask importProjectTask =
        new ImportProjectTask(localeManager, i18nBeanFactory, context,
            user.getUser(), versionPage, transactionTemplate, pageManager,
            artifactRepositoryService, creator, trackerStoreService,
            projectBuilder);
    // The task is registered with the manager first because its generated id is needed to start
    // the task.
    final LongRunningTaskId taskId =
        longRunningTaskManager.startLongRunningTask(user.getUser(),
            importProjectTask);
    // The id string is handed to the task so its progress can be tracked under the same id the
    // caller receives.
    importProjectTask.start(taskId.toString());

    return taskId;
  }

  // ****************************** Inner Classes *****************************
}
