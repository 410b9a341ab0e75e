/*
 * Long-running Confluence task that imports a Maven project for a version page created from a
 * blueprint. runInternal sets the creating user on the worker thread and runs the whole import in
 * one transaction through the inner callback. The callback optionally refreshes the version page,
 * picks a home page, loads or reuses the MavenProject, registers progress and hands the shared
 * ProjectDocContext to the project builder, which creates the pages. That context carries inputs
 * and results between all these steps. start must be called with a task id first, because the
 * tracker's stop only signals an end for a reference that start created.
 */
package de.cytetix.projectdoc.extension.maven.projects.task;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.MapContextAdapter;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.service.tasktracker.CreationTrackerStoreService;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.ProjectBuilderPages;
import de.cytetix.projectdoc.extension.maven.projects.ArtifactRepositoryService;
import de.cytetix.projectdoc.extension.maven.projects.metadata.MetadataProgressSupply;
import de.cytetix.projectdoc.extension.maven.projects.metadata.VersionProgressSupply;
import de.cytetix.projectdoc.extension.maven.projects.metadata.build.BuildmetadataProgressSupply;
import de.cytetix.projectdoc.extension.maven.projects.metadata.plugin.PluginDescriptorProgressSupply;

import java.util.Locale;

import javax.annotation.CheckForNull;

import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ImportProjectTask extends ConfluenceAbstractLongRunningTask
{
  // --- constants ------------------------------------------------------------

  /**
   * The logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ImportProjectTask.class);

  // --- members --------------------------------------------------------------

  static final String REQUEST_PAGE_REFRESH = "request-page-refresh";

  /**
   * May be null; loadLocale then falls back to the JVM default locale.
   */
  private final LocaleManager localeManager;

  private final I18NBeanFactory i18nBeanFactory;

  /**
   * Installed as the authenticated user on the worker thread and used to key the tracker's task
   * reference.
   */
  private final ConfluenceUser user;

  /**
   * Shared by all import steps: it holds the POM reference and refresh flag and receives the home
   * page, project and progress meter.
   */
  private final ProjectDocContext context;

  private final TransactionTemplate transactionTemplate;

  private final PageManager pageManager;

  /**
   * The blueprint's newly created page; its space also binds the tracker.
   */
  private final Page versionPage;

  private final ArtifactRepositoryService artifactRepositoryService;

  private final PropertiesDocumentCreator creator;

  private final ProjectBuilderPages projectBuilder;

  private final LongRunningTaskTracker tracker;

  /**
   * The POM reference, or "<unspecified>", used in the task name and in every status and log
   * message.
   */
  private final String pid;

  // --- constructors ---------------------------------------------------------

  ImportProjectTask(final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory, final BlueprintPageCreateEvent event,
      final TransactionTemplate transactionTemplate,
      final PageManager pageManager,
      final ArtifactRepositoryService artifactRepositoryService,
      final PropertiesDocumentCreator creator,
      final CreationTrackerStoreService trackerStoreService,
      final ProjectBuilderPages projectBuilder)
  {
    // Adapts the blueprint event: its context map, creator and page become the task's context,
    // user and version page.
    this(localeManager, i18nBeanFactory, new MapContextAdapter(event.getContext()),
        event.getCreator(), event.getPage(), transactionTemplate, pageManager,
        artifactRepositoryService, creator, trackerStoreService,
        projectBuilder);
  }

  ImportProjectTask(final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory, final ProjectDocContext context,
      final ConfluenceUser user, final Page versionPage,
      final TransactionTemplate transactionTemplate,
      final PageManager pageManager,
      final ArtifactRepositoryService artifactRepositoryService,
      final PropertiesDocumentCreator creator,
      final CreationTrackerStoreService trackerStoreService,
      final ProjectBuilderPages projectBuilder)
  {
    this.localeManager = localeManager;
    this.i18nBeanFactory = i18nBeanFactory;
    this.context = context;
    this.user = user;
    this.versionPage = versionPage;
    this.transactionTemplate = transactionTemplate;
    this.pageManager = pageManager;
    this.artifactRepositoryService = artifactRepositoryService;
    this.creator = creator;

    this.projectBuilder = projectBuilder;

    this.tracker = new LongRunningTaskTracker(trackerStoreService, versionPage.getSpace(), user);

    // Derived once here, so later changes to the context's reference do not alter the task name.
    pid = readProjectId(context);
  }

  // --- business -------------------------------------------------------------

  private class TaskTransactionCallback<T> implements TransactionCallback<T>
  {
    /**
     * Returned unchanged on success; runInternal passes 0.
     */
    private final T action;

    public TaskTransactionCallback(final T action)
    {
      this.action = action;
    }

    @Override
    public T doInTransaction() throws RuntimeException
    {
      try
      {
        // progress is the progress meter inherited from the long-running task base class.
        progress.setStatus("Start importing project " + pid + " ...");

        if (versionPage != null)
        {
          // The return value is ignored; the call only refreshes pages when the context asks for
          // it.
          refreshPageIfRequested();
          final Locale locale = loadLocale();
          final I18NBean i18n = loadI18n(locale);

          // The translated label serves twice: as the name of the property looked up on the
          // version page and as the title of the home page.
          final String versionNeutralTitle = i18n.getText(
              "projectdoc.extension.maven.doctype.version.label.version-neutral-title");

          final ConfluenceDocument confluenceDocument =
              new PageConfluenceDocument(versionPage);
          final ConversionContext conversionContext =
              confluenceDocument.createContext();
          final PropertiesLoadContext loadContext =
              PropertiesLoadContext.createWithContext(conversionContext);
          final ProjectdocDocument document =
              creator.fetchProjectdocDocument(confluenceDocument, loadContext);
          
          final Page homePage;
          // Example: when the version page has a non-blank property named by that label, the home
          // page is the page in the same space whose title is the label; otherwise it is the
          // version page itself.
          if (document != null && isVersionLess(confluenceDocument.createContext(), document, versionNeutralTitle))
          {
            final String spaceKey = versionPage.getSpaceKey();
            homePage = pageManager.getPage(spaceKey, versionNeutralTitle);
          }
          else
          {
            homePage = versionPage;
          }

          // Stored before the project is loaded and the pages are built, so every later step that
          // receives the context has it.
          context.put("de.cytetix.projectdoc.homepage", homePage);
        }

        // The return value is ignored; the project is already in the context or is put there by
        // ContextProviderHelper.
        loadProject(context);

        // Placed in the context before the Progressor and the page builder are given that context.
        context.put(
            "de.cytetix.projectdoc.extension.maven.projects.task.progress-meter",
            progress);
        // Created only for its constructor's effect; the instance is not kept.
        new Progressor(context,
            new VersionProgressSupply(context),
            new PluginDescriptorProgressSupply(context),
            new MetadataProgressSupply(context),
            new BuildmetadataProgressSupply(context));
        projectBuilder.createPages(context);

        progress.setStatus(
            "Importing project " + pid + " completed.");
        // The meter reaches 100 only after createPages has returned without throwing.
        progress.setPercentage(100);
        progress.setCompletedSuccessfully(true);
        // The tracker is stopped here on success and in the handler below on failure.
        tracker.stop();

        return action;
      }
      catch (final Exception e)
      {
        // Any exception from the steps above ends here: progress is marked failed, the tracker is
        // stopped, and the wrapped exception leaves the transaction template's execute.
        LOG.error("Error during import of project " + pid, e);

        progress.setStatus("Failed to import " + pid
            + ". Please check log files for details: " + e.getMessage());
        progress.setCompletedSuccessfully(false);
        tracker.stop();
        throw new RuntimeException(
            "Error encountered while importing project " + pid + ".", e);
      }
    }

    /**
     * Reuses a MavenProject already stored in the context; otherwise reads it through
     * ContextProviderHelper, which yields null for a blank reference or a failed read.
     */
    private MavenProject loadProject(final ProjectDocContext context)
    {
      final Object projectObject =
          context.get("de.cytetix.projectdoc.projects.pom");
      if (projectObject instanceof MavenProject)
      {
        return (MavenProject) projectObject;
      }

      final ContextProviderHelper helper =
          new ContextProviderHelper(artifactRepositoryService);

      final MavenProject project = helper.applyPom(context);

      return project;
    }

    /**
     * True only when the document has a non-blank property whose name is the version-neutral title
     * label.
     */
    private boolean isVersionLess(final ConversionContext conversionContext, final ProjectdocDocument document, final String versionNeutralTitle)
    {
      final DocumentProperty property = document.getProperty(versionNeutralTitle);
      return !DocumentProperty.isBlank(creator, conversionContext, document, property);
    }

    private I18NBean loadI18n(final Locale locale)
    {
      return i18nBeanFactory.getI18NBean(locale);
    }

    /**
     * Prefers the site default locale and uses the JVM default when no locale manager was
     * supplied.
     */
    private Locale loadLocale()
    {
      Locale locale;
      if (localeManager != null)
      {
        locale = localeManager.getSiteDefaultLocale();
      }
      else
      {
        locale = Locale.getDefault();
      }
      return locale;
    }

    @CheckForNull
    private Page refreshPageIfRequested()
    {
      // Only the exact String "true" matches; a Boolean true or any other value skips the refresh.
      if (versionPage != null && "true".equals(context.get(REQUEST_PAGE_REFRESH)))
      {
        try
        {
          pageManager.refreshPage(versionPage);
          
          // The parent is refreshed as well, when the version page has one.
          final Page parentPage = versionPage.getParent();
          if(parentPage != null)
          {
            pageManager.refreshPage(parentPage);
          }
        }
        catch (Exception e)
        {
          // A failed refresh is logged as a warning and the import goes on.
          if (LOG.isWarnEnabled())
          {
            LOG.warn("Cannot refresh page " + versionPage.getTitle() + " / "
                + versionPage.getId() + ".");
          }
        }
      }
      // Always returns the version page, whether or not a refresh happened.
      return versionPage;
    }
  }

  /**
   * A missing or non-String reference yields the placeholder "<unspecified>".
   */
  private static String readProjectId(ProjectDocContext context)
  {
    final Object pid = context.get("projectdoc.doctype.pom.reference");
    if (pid instanceof String)
    {
      return (String) pid;
    }

    return "<unspecified>";
  }

  @Override
  public String getName()
  {
    return "projectdoc Maven Extension : Import Project : " + pid;
  }

  @Override
  protected void runInternal()
  {
    // Set on the worker thread before the transaction, so Confluence calls made during the import
    // run as the creating user.
    AuthenticatedUserThreadLocal.set(user);

    // The callback only hands this value back, and the result of execute is discarded.
    final Integer status = 0;
    final TaskTransactionCallback<Integer> tc =
        new TaskTransactionCallback<Integer>(status);
    transactionTemplate.execute(tc);
  }

  /**
   * Registers the task under the given id; call before running so the final stop has a reference
   * to end.
   */
  public void start(final String taskId)
  {
    tracker.start(taskId);
  }

}
