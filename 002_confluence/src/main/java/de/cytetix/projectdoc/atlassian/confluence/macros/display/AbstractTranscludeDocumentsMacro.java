/*
 * Runs a query from the macro's parameters and body, then renders the content of the matching
 * documents into the page. licensedExecute first returns early with a message if the preview-mode
 * check objects, then fills in parameter defaults and resolves the search space keys. It applies
 * context-controlled and then remote-controlled values to the body, and optionally replaces
 * placeholders in it with the current document's properties. The resolved body feeds a suppression
 * arbiter, the subclass-built query and the transcluded-content renderer. The caller's parameter
 * map is changed in place, and a remote controller stays registered for the whole run and is
 * removed in a finally block.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.ContextControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteController;
import de.cytetix.projectdoc.atlassian.confluence.query.AbstractDocumentListMacro;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayTranscludedContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.NoSuchLabelException;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.FragmentCachingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.ContentElementCounter;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.UniqueHtmlIdsHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionSuppressionArbiter;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for macros that transclude the content of queried documents.
 */
public abstract class AbstractTranscludeDocumentsMacro
    extends AbstractDocumentListMacro
{
  // ********************************* Fields *********************************

  /**
   * Logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractTranscludeDocumentsMacro.class);

  /**
   * The parameters whose values may be provided dynamically.
   */
  private final String[] DYNAMIC_PARAMETERS =
      { "doctype", "ids", "tags", "select", "where", "sort-by",
          "max-hit-count", "restrict-to-immediate-children",
          "taget-heading-level", "render-document-name-as-heading",
          "apply-document-properties", "allow-transitive-transclusion",
          "space-key", "space-keys", "render-no-hits-as-blank",
          "render-no-hits-as-blank-text", "render-error-on-no-content",
          "extract-short-desc", "remove-buttons", "render-heading-as-link",
          "render-reference-box"
      };

  /**
   * Not used for the query; only handed on to the transcluded-content renderer in createRenderer.
   */
  private final PermissionManager permissionManager;

  /**
   * Like permissionManager, only passed through to the renderer.
   */
  private final GroupManager groupManager;

  /**
   * Applies values for the DYNAMIC_PARAMETERS names to the parameters and body. It is keyed by the
   * render-id and render-classes parameters and runs on every execution, after contextControl.
   */
  private final RemoteControlledPropertiesProvider remoteControl =
      new RemoteControlledPropertiesProvider("render-id", "render-classes",
          DYNAMIC_PARAMETERS);

  /**
   * Same parameter list as remoteControl, but its values come from the current page through a
   * PropertyFromContextHelper, so it only runs when the entity is a Page.
   */
  private final ContextControlledPropertiesProvider contextControl =
      new ContextControlledPropertiesProvider("render-id", "render-classes",
          DYNAMIC_PARAMETERS);

  // **************************** Initialization ******************************

  /**
   * Default constructor using services.
   *
   * @param core common macro services.
   * @param user the current user
   * @param permissionManager the manager to get information about permissions.
   * @param groupManager the manager to get information about groups.
   * @param bootstrapManager the manager to get information about the topology
   *          of Confluence.
   * @param labelManager access to label services.
   * @param formatSettingsManager access to format settings support.
   * @param searchManager access to search services.
   * @param predefinedSearchBuilder access to service to create predefined
   *          search queries.
   * @param doctypeService manages document types
   */
  public AbstractTranscludeDocumentsMacro(final CoreMacroServices core,
      final ProjectdocUser user, final PermissionManager permissionManager,
      final GroupManager groupManager, final BootstrapManager bootstrapManager,
      final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService)
  {
    // The base list macro keeps the shared services; the two managers kept here are only needed
    // for rendering.
    super(core, bootstrapManager, user, labelManager, formatSettingsManager,
        searchManager, predefinedSearchBuilder, doctypeService);
    this.permissionManager = permissionManager;
    this.groupManager = groupManager;
  }

  // ****************************** Public Methods ****************************

  @Override
  public Macro.BodyType getBodyType()
  {
    // The rich-text body goes through dynamic-property application and optional placeholder
    // replacement, then serves as text for the query, the arbiter and the renderer.
    return Macro.BodyType.RICH_TEXT;
  }

  /**
   * Returns either the preview-mode message, the no-hits output, or the rendered and
   * id-deduplicated content. A MacroExecutionException is logged at debug level and rethrown,
   * while other exceptions propagate unlogged.
   */
  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    // The debug check keeps the performance messages, including the concatenated strings, from
    // being built when debug logging is off.
    if (ProjectdocLoggingComponents.isDebugEnabled())
    {
      ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
          conversionContext,
          "Executing Macro '" + getClass().getSimpleName() + "'.");
      ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
          conversionContext, "Calculating display table macro.");
    }

    try
    {
      final I18NBean i18n = user.createI18n();

      final ProjectdocMacroContext macroContext =
          createMacroContext(parameters, body, conversionContext);

      final String doctypeString = getDoctypeParameter(parameters);
      // A non-null message ends execution before any parameter is changed or any query is built,
      // and that message becomes the macro output.
      final String message = DisplayListMacro.preventIntenseSearchInPreviewMode(
          parameters, macroContext, i18n, doctypeString);
      if (message != null)
      {
        return message;
      }

      // Runs before any step reads the parameters, so later code sees
      // render-document-name-as-heading as set.
      normalizeParameters(parameters);

      if (ProjectdocLoggingComponents.isDebugEnabled())
      {
        ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
            conversionContext, "Start creating {query} ...");
      }

      final SpaceKeysSpecification spaceKeysSpec = spaceKeyHelper
            .calcSearchSpaceKeys(parameters, conversionContext);

      Headings.copyHeadingInfo(macroContext, conversionContext);

      // Starts the content element tracker on the conversion context before any transcluded
      // content is rendered.
      ContentElementCounter.initTracker(conversionContext);

      final SpaceAdminConsole console =
          spaceAdminCenter.ensureConsoleFor(conversionContext);

      final ContentEntityObject entity = conversionContext.getEntity();
      final PropertiesDocumentCreator creator =
          new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
              i18nService, pageManager, attachmentManager,
              xhtmlContentNoMetrics, storeService);
      // Any entity that is not a Page yields null here, so the context-control step below is
      // skipped and the raw body is passed on.
      final PropertyFromContextHelper propertyFromContext =
          entity instanceof Page ? new PropertyFromContextHelper(
              spaceAdminCenter, console, storeService, creator, i18n,
              (Page) entity) : null;
      final String controlledBody = propertyFromContext != null
          ? contextControl.applyDynamicProperties(parameters, body,
              propertyFromContext) : body;
      // Remote control runs on the already context-controlled body, so it sees the output of the
      // context-control step.
      final String dynamicBody = remoteControl
            .applyDynamicProperties(parameters, controlledBody, conversionContext);
      final RemoteController remoteController =
          new RemoteController(parameters, conversionContext);
      try
      {
        // Must be paired with removeRemoteController; the finally block removes it even on an
        // early return or an exception.
        remoteController.provideRemoteControls();

        // Defaults to false when the parameter is absent.
        final boolean applyDocumentProperties =
            getParameterAsBoolean(parameters, "apply-document-properties", "false");

        final TemplatePlaceholderReplacer replacer;
        final String placeholdersAsText;
        // When true, placeholders in the body are replaced from the current document and the
        // resulting where clause becomes the body text. When false, the replacer is null and the
        // renderer receives that null.
        if (applyDocumentProperties)
        {
          replacer = createReplacer(conversionContext, macroContext.getConsole(), i18n);
          final WhereConstraint bodyReplaced = replacer.execute(dynamicBody);
          placeholdersAsText = bodyReplaced.getWhereClause();
        }
        else
        {
          replacer = null;
          placeholdersAsText = dynamicBody;
        }

        // The arbiter gets its own macro context, built from the placeholder-resolved body rather
        // than the original one.
        final TransclusionSuppressionArbiter suppressionArbiter =
            createTranclusionSuppressionArbiter(parameters, placeholdersAsText,
                conversionContext, macroContext.getConsole());

        // Overwrites any user-supplied exclude-self value in the caller's map before createQuery
        // reads the parameters.
        parameters.put("exclude-self", "true");
        final Query query = createQuery(parameters, placeholdersAsText,
            conversionContext, i18n, spaceKeysSpec, suppressionArbiter);
        try
        {
          if (ProjectdocLoggingComponents.isDebugEnabled())
          {
            ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
                conversionContext, "Start executing {query} ...");
          }

          // Executes the query for this conversion context and returns the matched documents with
          // their properties.
          final List<PropertiesDocument> result = fetcher.run(conversionContext,
              query);

          if (ProjectdocLoggingComponents.isDebugEnabled())
          {
            ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
                conversionContext, "Start rendering {query} result...");
          }

          final DisplayContentHelper renderer = createRenderer(i18n, replacer,
              placeholdersAsText, parameters, suppressionArbiter);

          // A null result is rendered exactly like a missing label, as the configured no-hits
          // output.
          String content = renderer.createContent(conversionContext, query, result);
          if (content == null)
          {
            return QueryBuilder.renderNotHits(i18n, parameters);
          }

          // Rewrites the HTML ids in the rendered content using the macro context, so the same
          // content can appear more than once.
          content = new UniqueHtmlIdsHelper(macroContext)
              .executeToString(conversionContext, content);

          if (ProjectdocLoggingComponents.isDebugEnabled())
          {
            ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
                conversionContext, "Rendering of {query} results accomplished. "
                    + "Display table macro returns rendered content with a "
                    + "length of " + content.length() + " characters.");
          }

          return content;
        }
        catch (final NoSuchLabelException e)
        {
          // A label that does not exist means no document can match, so the no-hits output is
          // returned instead of an error.
          return QueryBuilder.renderNotHits(i18n, parameters);
        }
      }
      finally
      {
        remoteController.removeRemoteController();
      }
    }
    catch (final MacroExecutionException e)
    {
      // Only the message is logged, not the stack trace; the exception itself is rethrown
      // unchanged.
      LOG.debug("Could not execute TranscludeDocumentsMacro due to: {}",
          e.getMessage());
      throw e;
    }
  }

  /**
   * Uses a fresh PropertiesDocumentCreator to load the document behind the conversion context. It
   * wraps that document, a property path context and the console in an adapter that the
   * placeholder replacer reads values from.
   */
  private TemplatePlaceholderReplacer createReplacer(
      final ConversionContext conversionContext, final SpaceAdminConsole console,
      final I18NBean i18n)
  {
    final PropertiesDocumentCreator creator =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager,
            xhtmlContentNoMetrics, storeService);
    final PropertiesDocument document = creator.fetchDocument(conversionContext);

    final SelectedPropertyPath.PathContext pathContext =
        new SelectedPropertyPath.PathContext(storeService,
            xhtmlContentNoMetrics, creator, spaceAdminCenter, spaceManager,
            pageManager);
    return new TemplatePlaceholderReplacer(bootstrapManager, i18n, conversionContext,
        creator, new TemplatePropertiesAdapter(pathContext, console,
            conversionContext, document));
  }

  /**
   * Implemented by subclasses. The body is already resolved, exclude-self is already true and
   * render-document-name-as-heading is already defaulted when this is called.
   */
  protected abstract Query createQuery(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final I18NBean i18n, final SpaceKeysSpecification spaceKeysSpec,
      TransclusionSuppressionArbiter suppressionArbiter);

  /**
   * Builds a separate macro context from the parameters and the given body, and pairs it with a
   * fragment caching context tied to the same console.
   */
  private TransclusionSuppressionArbiter createTranclusionSuppressionArbiter(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext, final SpaceAdminConsole console)
  {
    final ProjectdocMacroContext.Builder builder =
        new ProjectdocMacroContext.Builder();
    builder.with(storeService).with(featuresService).withParameters(parameters)
        .withBody(body).with(conversionContext).with(spaceAdminCenter, console);
    final ProjectdocMacroContext macroContext = builder.build();
    return new TransclusionSuppressionArbiter(macroContext,
        new FragmentCachingContext(console));
  }

  /**
   * Only fills the value when it is absent, so an explicit value is kept. For example, an empty
   * map gains "true", while a map holding "false" keeps "false".
   */
  private static void normalizeParameters(final Map<String, String> parameters)
  {
    final Object renderDocNameAsHeading =
        MacroUtils.getParameter(parameters, "render-document-name-as-heading", null);
    if (renderDocNameAsHeading == null)
    {
      parameters.put("render-document-name-as-heading", "true");
    }
  }

  /**
   * The heading helper takes the arbiter's macro context, so headings follow the resolved body.
   * The replacer may be null when document properties are not applied.
   */
  private DisplayContentHelper createRenderer(final I18NBean i18n,
      final TemplatePlaceholderReplacer replacer, final String macroBody,
      final Map<String, String> parameters,
      final TransclusionSuppressionArbiter suppressionArbiter)
      throws IllegalArgumentException
  {
    final Headings headings =
        new Headings(suppressionArbiter.getMacroContext());
    final DisplayTranscludedContentHelper.Controller controller =
        new DisplayTranscludedContentHelper.Controller(parameters, headings, false);
    return new DisplayTranscludedContentHelper(xhtmlContentNoMetrics, permissionManager,
        groupManager, bootstrapManager, i18n, controller, spaceManager, pageManager,
        attachmentManager, user, i18nService, spaceAdminCenter, featuresService,
        storeService, creatorService, parameters, replacer, macroBody,
        suppressionArbiter);
  }

  /**
   * Returns null when the doctype parameter is missing; licensedExecute only uses the value for
   * the preview-mode check.
   */
  protected String getDoctypeParameter(final Map<String, String> parameters)
  {
    return getParameter(parameters, "doctype", null);
  }
}
