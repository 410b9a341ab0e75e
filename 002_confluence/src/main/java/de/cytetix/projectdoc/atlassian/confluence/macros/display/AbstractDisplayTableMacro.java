/*
 * Runs a document query and renders the hits as a table or list, with subclasses supplying the
 * query and optional hooks. licensedExecute drives the flow in a fixed order: parameter overrides,
 * dynamic properties resolved from the current page, remote controls, the preview-mode search
 * guard, column styles, query creation, fetching, rendering through TableAndListRenderer, content
 * adjustment and an optional unknown-names block. Column styles and remote controls are placed on
 * the shared conversion context and removed in finally blocks, so they are cleaned up on every
 * exit path. Known failures are turned into rendered pages instead of exceptions.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteController;
import de.cytetix.projectdoc.atlassian.confluence.query.AbstractDocumentListMacro;
import de.cytetix.projectdoc.atlassian.confluence.query.NoSuchLabelException;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.TableHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.health.UnknownNamesHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base for macros rendering documents as tables or lists.
 */
public abstract class AbstractDisplayTableMacro
    extends AbstractDocumentListMacro
{
  // ********************************* Constants *******************************

  private static final Logger LOG = LoggerFactory
      .getLogger(AbstractDisplayTableMacro.class);

  /**
   * Parameter to render a counter column to count the rows.
   */
  public static final String PARAM_RENDER_COUNTER_COLUMN =
      "render-counter-column";

  /**
   * Parameter for the headers of the columns.
   */
  public static final String PARAM_HEADER_TRANSLATIONS =
      "header-translations";

  /**
   * Parameter for a caption text for the table that will be generated.
   */
  public static final String PARAM_TABLE_CAPTION = "table-caption";

  /**
   * Parameter to suppress the header row in the table that will be generated.
   */
  public static final String PARAM_SUPPRESS_TABLE_HEADING =
      "suppress-table-heading";

  /**
   * Parameter to calculate columns.
   */
  public static final String PARAM_CALC_COLUMNS = "calc-columns";

  // ********************************* Fields **********************************

  /**
   * Service to determine permissions of a user.
   */
  private final PermissionManager permissionManager;

  /**
   * Passed with permissionManager into each TableAndListRenderer; neither is used elsewhere here.
   */
  private final GroupManager groupManager;

  // ****************************** Initializer ********************************

  /**
   * Default constructor for injection.
   */
  // CHECKSTYLE:OFF
  protected AbstractDisplayTableMacro(final CoreMacroServices core,
      final ProjectdocUser user, final PermissionManager permissionManager,
      final GroupManager groupManager, final BootstrapManager bootstrapManager,
      final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      ProjectdocDoctypeService doctypeService)
  {
    super(core, bootstrapManager, user, labelManager, formatSettingsManager,
        searchManager, predefinedSearchBuilder, doctypeService);
    this.permissionManager = permissionManager;
    this.groupManager = groupManager;
  }

  // *************************** Overridden Methods ****************************

  @Override
  public String licensedExecute(Map<String, String> parameters, String body,
      ConversionContext conversionContext) throws MacroExecutionException
  {
    if (ProjectdocLoggingComponents.isDebugEnabled())
    {
      ProjectdocLoggingComponents
          .logPerformanceOnDebug(parameters, conversionContext,
              "Executing Macro '" + this.getClass().getSimpleName() + "'.");
      ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
          conversionContext, "Calculating display table macro.");
    }

    final I18NBean i18n = user.createI18n();
    // Runs first because it may change the parameters map in place, and every later step reads the
    // changed values.
    this.overrideParameters(i18n, body, parameters, conversionContext);
    SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);

    ContentEntityObject entity = conversionContext.getEntity();
    // The helper exists only when the rendered entity is a Page; for any other entity, or none,
    // applyDynamicProperties receives null.
    PropertyFromContextHelper propertyFromContext = entity instanceof Page
        ? new PropertyFromContextHelper(spaceAdminCenter, console, storeService,
            creator, i18n, (Page) entity)
        : null;

    // The resolved body feeds only createQuery; the preview guard and fetchDocuments still receive
    // the original body.
    String dynamicBody = applyDynamicProperties(parameters, body,
        conversionContext, propertyFromContext);

    RemoteController remoteController =
        new RemoteController(parameters, conversionContext);
    try
    {
      // Remote controls are provided before any early return, and the outer finally removes them
      // on every path, including the preview-mode message.
      remoteController.provideRemoteControls();

      final String doctypeString = getDoctypeParameter(parameters);

      // A non-null message is returned as the macro output, and the query never runs.
      final String message = this.preventExtensiveSearch(parameters, body,
          conversionContext, i18n, doctypeString);
      if (message != null)
      {
        return message;
      }

      try
      {
        // Column styles go into the context only when the parameters define some; the inner
        // finally removes the key on every exit path, success or failure.
        String[] columnStyles =
            TableHelper.CssInfo.deriveColumnStyles(parameters);
        if (columnStyles != null)
        {
          conversionContext.setProperty(TableHelper.CssInfo.COLUMN_STYLES,
              columnStyles);
        }

        final Query query = createQuery(parameters, dynamicBody,
            conversionContext, console, i18n);
        final FetchDocumentsResult result = fetchDocuments(parameters, body,
            conversionContext, console, query, i18n);

        final TableAndListRenderer renderer = new TableAndListRenderer(
            spaceManager, pageManager, attachmentManager,
            xhtmlContentNoMetrics, permissionManager, bootstrapManager,
            spaceAdminCenter, storeService, featuresService, creatorService,
            groupManager, user, i18nService, creator);
        final String renderedContent = renderer.createContent(parameters,
            conversionContext, i18n, query, result.documents);
        final String adjustedContent =
            adjustRenderedContent(console, i18n, body, parameters,
                conversionContext, result.documents, renderedContent);
        // The default fetchDocuments never reports missing names, so the unknown-names block
        // appears only when an override supplies them; it is placed above the table.
        if (result.missingNames.isEmpty())
        {
          return adjustedContent;
        }

        final UnknownNamesHelper helper =
            UnknownNamesHelper.createNameList(i18n);
        final String unknownNamesContent =
            helper.renderUnknownNames(result.missingNames);
        return unknownNamesContent + adjustedContent;
      }
      catch (final NoSuchLabelException e)
      {
        // A query naming an unknown label renders the no-hits output rather than an error.
        return QueryBuilder.renderNotHits(i18n, parameters);
      }
      catch (final PropertyPathRecursionException e)
      {
        // A property path that refers back to itself renders an error page that names the
        // offending document.
        return PropertyPathTracker.renderRecursivePropertyReferencesErrorPage(
            bootstrapManager, pageManager, i18n, conversionContext,
            e.getOffendingDocumentId());
      }
      catch (final MacroExecutionException e)
      {
        LOG.debug("Could not execute DisplayTableMacro due to: {}",
            e.getMessage());
        // The exception message is HTML-encoded because it is embedded into the page markup.
        return MacroUtils.renderHelpAndErrorPage(i18n,
            "projectdoc.macros.displayTable.error.query.title",
            "projectdoc.macros.displayTable.error.query.summary",
            EncodingUtils.htmlEncode(e.getMessage()));
      }
      finally
      {
        conversionContext.removeProperty(TableHelper.CssInfo.COLUMN_STYLES);
      }
    }
    finally
    {
      remoteController.removeRemoteController();
    }
  }

  // ***************************** Custom Methods ******************************

  // CHECKSTYLE:OFF
  protected String adjustRenderedContent(SpaceAdminConsole console,
      I18NBean i18n, String body, Map<String, String> parameters,
      ConversionContext conversionContext, List<PropertiesDocument> result,
      String renderedContent)
  {
    // overwrite this method in subclasses to do something useful with the
    // rendered content
    // CHECKSTYLE:ON
    return renderedContent;
  }

  /**
   * No-op hook that licensedExecute calls before any other step.
   */
  protected void overrideParameters(I18NBean i18n, String body,
      Map<String, String> parameters, ConversionContext conversionContext)
  {
    // overwrite this method in subclasses to do something useful
  }

  /**
   * Returns the body used to build the query; propertyFromContext is null when the current entity
   * is not a Page, so implementations must accept null.
   */
  protected abstract String applyDynamicProperties(Map<String, String> parameters,
      String body, ConversionContext conversionContext,
      PropertyFromContextHelper propertyFromContext);

  /**
   * A non-null return aborts licensedExecute with that text; the default delegates the
   * preview-mode check to DisplayListMacro.
   */
  protected String preventExtensiveSearch(Map<String, String> parameters,
      String body, ConversionContext conversionContext, final I18NBean i18n,
      String doctypeString)
  {
    ProjectdocMacroContext macroContext =
        createMacroContext(parameters, body, conversionContext);
    return DisplayListMacro.preventIntenseSearchInPreviewMode(parameters,
        macroContext, i18n, doctypeString);
  }

  /**
   * Carries fetched documents plus the names that could not be matched. A null missing-names list
   * becomes an empty list, so licensedExecute can call isEmpty without a null check; the documents
   * list is kept as given.
   */
  public static final class FetchDocumentsResult
  {
    private final List<PropertiesDocument> documents;

    private final List<String> missingNames;

    public FetchDocumentsResult(List<PropertiesDocument> documents)
    {
      this(documents, Collections.emptyList());
    }

    public FetchDocumentsResult(List<PropertiesDocument> documents,
        @Nullable List<String> missingNames)
    {
      this.documents = documents;
      this.missingNames = missingNames != null ? missingNames
          : Collections.<String> emptyList();
    }

    public FetchDocumentsResult()
    {
      // The no-argument form stands for an empty result with no missing names.
      this(new ArrayList<PropertiesDocument>(0));
    }
  }

  /**
   * Runs the query through the inherited fetcher and wraps the hits without missing names;
   * subclasses may override it to report unknown names.
   */
  protected FetchDocumentsResult fetchDocuments(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext, SpaceAdminConsole console,
      final Query query, final I18NBean i18n) throws MacroExecutionException
  {
    if (ProjectdocLoggingComponents.isDebugEnabled())
    {
      ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
          conversionContext, "Start executing {query} ...");
    }

    final List<PropertiesDocument> result =
        fetcher.run(conversionContext, query);

    if (ProjectdocLoggingComponents.isDebugEnabled())
    {
      ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
          conversionContext, "Start rendering {query} result...");
    }

    return new FetchDocumentsResult(result);
  }

  /**
   * Resolves the search spaces from the space-key and space-keys parameters through
   * spaceKeyHelper, then leaves building the query to the subclass overload.
   */
  protected Query createQuery(Map<String, String> parameters, String body,
      ConversionContext conversionContext, SpaceAdminConsole console, I18NBean i18n)
  {
    final String spaceKey = this.getParameter(parameters, "space-key", null);
    final String spaceKeys = this.getParameter(parameters, "space-keys", null);

    if (ProjectdocLoggingComponents.isDebugEnabled())
    {
      ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
          conversionContext, "Start creating {query} ...");
    }
    final SpaceKeysSpecification spaceKeysSpec = spaceKeyHelper
        .calcSearchSpaceKeys(conversionContext, spaceKey, spaceKeys);
    return createQuery(parameters, body, conversionContext, console, i18n,
        spaceKeysSpec);
  }

  protected abstract Query createQuery(Map<String, String> parameters,
      String body, ConversionContext conversionContext,
      SpaceAdminConsole console, I18NBean i18n, SpaceKeysSpecification spaceKeysSpec);

  protected String getDoctypeParameter(Map<String, String> parameters)
  {
    // Null when the parameter is absent; licensedExecute passes it only to the preview-mode search
    // guard.
    return getParameter(parameters, "doctype", null);
  }
}
