/*
 * Renders a list of documents found by a query. Before the query runs, the macro body is rewritten
 * by up to two providers: one that reads properties from the surrounding page, and one driven by
 * remote controls. licensedExecute registers the remote controls, builds a query from the
 * parameters and the computed space keys, runs it, and passes the hits and the parsed list
 * templates to a DisplayListHelper. In preview mode, an unrestricted query with neither a doctype
 * nor a where clause is refused with an error block. The remote controller is removed in a finally
 * block, so every return after it is created cleans it up, including the preview refusal and the
 * error pages.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.ContextControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteController;
import de.cytetix.projectdoc.atlassian.confluence.query.AbstractDocumentListMacro;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayListHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.NoSuchLabelException;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.ListRenderTemplates;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a list of all documents matching specific criteria.
 * <ul>
 * <li><code>doctype</code>: A list of the document types to consider in the list
 * of matches. If left blank, all document types are rendered.</li>
 * <li><code>label</code>: A list of comma seperated labels to hit. If left
 * blank the label plays no role in the query.</li>
 * <li><code>where</code>: the WHERE clause to filter the hits further. If left
 * blank no additional clause will be added to the query.</li>
 * <li><code>properties-display-template-name</code>: Use the properties with
 * the given name to render a content configurable by the documentation
 * administrator.</li>
 * </ul>
 */
public class DisplayTemplateListMacro extends AbstractDocumentListMacro {
  // ********************************** Constants *****************************

  /**
   * The parameters that are queried dynamically from the context of the
   * rendering using <code>#get()</code> and <code>#set()</code>.
   */
  private final String[] DYNAMIC_PARAMETERS = new String[]{
      "doctype",
      "properties-display-template-name",
      "properties-display-template-data",
      "where",
      "sort-by",
      "max-hit-count",
      "restrict-to-immediate-children",
      "exclude-self",
      "render-children",
      "space-key", "space-keys",
      "list-type",
      "css-classes",
      "render-no-hits-as-blank",
      "render-no-hits-as-blank-text"
  };

  // ********************************** Fields ********************************

  private final RemoteControlledPropertiesProvider remoteControl;
  /**
   * Both providers get the same id and class parameter names and the same DYNAMIC_PARAMETERS list.
   * The context provider is used only when the rendered entity is a Page.
   */
  private final ContextControlledPropertiesProvider contextControl;

  // ********************************** Initialization ************************

  /**
   * Creates the macro.
   * 
   * @param core the core services for macros.
   * @param user helper to deal with users.
   * @param bootstrapManager the manager to deliver the version and build
   *          information of the application.
   * @param labelManager the manager to query labels.
   * @param formatSettingsManager the manager to format the date.
   * @param searchManager the manager to query index.
   * @param predefinedSearchBuilder the builder to create search queries.
   * @param doctypeService utilities to handle doctypes.
   */
  public DisplayTemplateListMacro(final CoreMacroServices core,
      final ProjectdocUser user,
      final BootstrapManager bootstrapManager,
      final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService) {

    // The base constructor takes bootstrapManager before user, which is the reverse of this
    // constructor's parameter order.
    super(core, bootstrapManager, user, labelManager, formatSettingsManager,
        searchManager, predefinedSearchBuilder, doctypeService);

    // Runs second in applyDynamicProperties and works on whatever body the context step produced.
    remoteControl = new RemoteControlledPropertiesProvider(
        "render-id",
        "render-classes", DYNAMIC_PARAMETERS);

    // Runs first in applyDynamicProperties, and only if a PropertyFromContextHelper could be
    // built.
    contextControl = new ContextControlledPropertiesProvider(
        "render-id",
        "render-classes", DYNAMIC_PARAMETERS);
  }

  // ********************************** AbstractProjectdocMacro *****************************

  /**
   * {@inheritDoc}
   */
  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    // The guard keeps the log message from being concatenated when debug logging is off.
    if (ProjectdocLoggingComponents.isDebugEnabled()) {
      ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
          conversionContext,
          "Executing Macro '" + getClass().getSimpleName() + "'.");
    }

    // This one user-specific bean serves every text lookup below, including the query, the no-hits
    // output and the error pages.
    final I18NBean i18n = user.createI18n();

    // The console for the current context is shared by the property helper, the macro context and
    // the list template parsing.
    final SpaceAdminConsole console = spaceAdminCenter
        .ensureConsoleFor(conversionContext);
    final ContentEntityObject entity = conversionContext.getEntity();
    // For any entity other than a Page this is null, and applyDynamicProperties then skips the
    // context-controlled step.
    final PropertyFromContextHelper propertyFromContext =
        entity instanceof Page
            ? new PropertyFromContextHelper(spaceAdminCenter, console,
                storeService, creator, i18n, (Page) entity)
            : null;
    // The macro context below receives this rewritten body, not the original one. This call
    // happens before the remote controller exists, so the finally block does not cover it.
    final String dynamicBody = applyDynamicProperties(parameters, body,
        conversionContext, propertyFromContext);

    // The controller is bound to these parameters and this context. It must be removed again,
    // which the finally block at the end guarantees.
    final RemoteController remoteController =
        new RemoteController(parameters, conversionContext);
    // Every return inside this block, including the preview refusal, passes through the finally
    // block that removes the remote controller.
    try {
      // Remote controls are provided before any query or rendering, so both can see them.
      remoteController.provideRemoteControls();

      // Within this method the value is used only by the preview guard; the query builder reads
      // the doctype from the parameter map itself.
      final String doctypeString = getDoctypeParameter(parameters);

      // A non-null result is an error block, meaning the search would be too broad for a preview.
      final String message = preventIntenseSearchInPreviewMode(parameters,
          conversionContext, i18n, doctypeString);
      // The early return still runs the finally block, so the remote controller is removed.
      if (message != null) {
        return message;
      }

      // This context carries the rewritten body, the parameters and the console into the
      // DisplayListHelper.
      final ProjectdocMacroContext.Builder contextBuilder =
          new ProjectdocMacroContext.Builder();
      // The builder is given the dynamic body, not the raw macro body.
      contextBuilder.with(storeService).with(featuresService)
          .withParameters(parameters).with(conversionContext)
          .withBody(dynamicBody).with(spaceAdminCenter, console);
      final ProjectdocMacroContext macroContext = contextBuilder.build();

      // The fetcher and the path context let the renderer resolve property paths that point into
      // other documents.
      final StatefulDocumentPropertyFetcher propertyFetcher =
          new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
              pageManager, xhtmlContentNoMetrics, i18n);
      // The path context bundles the store, the fetcher, the document creator and the page and
      // space managers for resolving selected property paths.
      final SelectedPropertyPath.PathContext pathContext =
          new SelectedPropertyPath.PathContext(storeService, propertyFetcher,
              creator, spaceAdminCenter, spaceManager, pageManager);
      // The renderer owns all output for a non-empty result. It gets the shared i18n bean and the
      // macro context built above.
      final DisplayListHelper renderer = new DisplayListHelper(spaceAdminCenter,
          creator, bootstrapManager, user, i18n, pageManager, storeService,
          macroContext, pathContext);

      // These space keys restrict where the query searches. They are derived from the parameters
      // and the current context.
      final SpaceKeysSpecification spaceKeysSpec = spaceKeyHelper
          .calcSearchSpaceKeys(parameters, conversionContext);

      // The property name is localized for the current user's language.
      final String shortDescriptionName =
          i18n.getText("projectdoc.doctype.common.shortDescription");
      // This entry is written into the caller's parameter map, so it stays there after the call.
      // Both the query builder and the renderer receive this map.
      parameters.put("projectdoc.doctype.common.shortDescription",
          shortDescriptionName);

      // Template references in the parameters are resolved through the space console.
      final ListRenderTemplates listRenderTemplates =
          ListRenderTemplates.parse(parameters, console);
      try {
        // The query is built from the same parameter map, which now holds the short description
        // entry.
        final Query query = queryBuilder.createQuery(i18n, parameters,
            conversionContext, spaceKeysSpec);
        // The hits are fetched for this context. The renderer decides how an empty list is shown.
        final List<PropertiesDocument> result =
            fetcher.run(conversionContext, query);

        // A null return means the renderer produced nothing, and the no-hits output takes over.
        final String content = renderer.createContent(parameters,
            conversionContext, query, result, listRenderTemplates);
        if (content != null) {
          return content;
        }

        // Both this path and the unknown-label path produce the same output.
        return QueryBuilder.renderNotHits(i18n, parameters);
      } catch (final NoSuchLabelException e) {
        // A label that does not exist is treated like a query without hits, not as an error.
        return QueryBuilder.renderNotHits(i18n, parameters);
      } catch (final PropertyPathRecursionException e) {
        // Instead of the list, this renders an error page naming the document where the property
        // references loop.
        return PropertyPathTracker.renderRecursivePropertyReferencesErrorPage(
            bootstrapManager, pageManager, i18n, conversionContext,
            e.getOffendingDocumentId());
      }
    } finally {
      // Removes the controller that provideRemoteControls registered. This runs on every exit from
      // the try block.
      remoteController.removeRemoteController();
    }
  }

  /**
   * Returns an error block only when all three hold: the output type is preview, the list is not
   * restricted to immediate children, and both the where clause and the doctype are blank.
   * Otherwise it returns null and the search may proceed. For example, a preview with no
   * restriction, an empty where and a null doctype is refused; the same call with doctype "topic"
   * returns null.
   */
  static String preventIntenseSearchInPreviewMode(
      final Map<String, String> parameters,
      final ConversionContext conversionContext,
      final I18NBean i18n,
      final String doctypeString) {
    // Only preview rendering is guarded; every other output type skips straight to null.
    if (ConversionContextOutputType.PREVIEW.value()
        .equals(conversionContext.getPageContext().getOutputType())) {
      // A missing parameter counts as "false", so an unconfigured list is treated as unrestricted.
      final boolean restrictToChildren = getParameterAsBoolean(parameters,
          "restrict-to-immediate-children", "false");
      // A list restricted to immediate children is allowed in preview regardless of its filters.
      if (!restrictToChildren) {
        // Null is the default when no where parameter is present.
        final String whereString =
            MacroUtils.getParameter(parameters, "where", null);
        // isBlank treats null, the empty string and whitespace alike.
        if (StringUtils.isBlank(whereString)
            && StringUtils.isBlank(doctypeString)) {
          // The localized message is shown as a block error.
          return RenderUtils.blockError(
              i18n.getText("projectdoc.macros.search.noPreviewInThisContex"),
              "");
        }
      }
    }
    // Null tells the caller there is no objection to running the search.
    return null;
  }

  /**
   * Looks up the doctype parameter;
   * 
   * @param parameters the parameters with name/value pairs
   * @return the doctype value from the parameters. An empty string is
   *         normalized to <code>null</code>.
   */
  protected String getDoctypeParameter(final Map<String, String> parameters) {
    // The method is protected and not final, so a subclass may take the doctype from elsewhere;
    // licensedExecute uses the result only for the preview guard.
    return getParameter(parameters, "doctype", null);
  }

  // **************************** Internal Methods ****************************

  private String applyDynamicProperties(final Map<String, String> parameters,
      final String body,
      final ConversionContext conversionContext,
      final PropertyFromContextHelper propertyFromContext) {
    // Order matters: the context-controlled pass runs first, and the remote pass then works on its
    // output.
    final String controlledBody = propertyFromContext != null
        ? contextControl.applyDynamicProperties(parameters, body,
            propertyFromContext)
        : body;
    // The remote pass always runs, even when the context pass was skipped.
    final String nestedBody = remoteControl.applyDynamicProperties(parameters,
        controlledBody, conversionContext);
    // The result is the body after both passes have run.
    return nestedBody;
  }

  /**
   * The base class gets this macro's identifier from here.
   */
  @Override
  protected String getMacroName() {
    // This is the name under which the macro is identified.
    return "projectdoc-display-template-list";
  }
}
