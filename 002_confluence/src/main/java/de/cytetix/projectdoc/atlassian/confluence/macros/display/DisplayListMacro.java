/*
 * Renders the result of a document property query as a list, driven by macro parameters.
 * licensedExecute first rewrites the body through the context-controlled provider and then the
 * remote-controlled one. It then guards against unconstrained searches, builds a query from the
 * parameters, runs it through the inherited fetcher and hands the hits to DisplayListHelper for
 * rendering. A remote controller is provided before the query work and removed in a finally block,
 * so every exit path undoes it. When select-for-name is given, the parameter map itself gains a
 * select entry before the query is built, so the query builder sees the derived selection.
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
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Queries;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.ContextControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteController;
import de.cytetix.projectdoc.atlassian.confluence.query.AbstractDocumentListMacro;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayListHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.NoSuchLabelException;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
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
 * Renders a list of {@link Document} properties.
 *
 */
public class DisplayListMacro extends AbstractDocumentListMacro
{
  /**
   * Parameter names passed to both property providers; since both get the same array, adding or
   * removing a name here affects context-controlled and remote-controlled values alike.
   */
  private final String[] DYNAMIC_PARAMETERS = new String[] { "doctype",
      "select-for-name", "where", "sort-by", "max-hit-count",
      "restrict-to-immediate-children", "exclude-self", "render-children",
      "space-key", "space-keys",
      "list-type", "css-classes", "delimiter", "render-short-description",
      "uncapitalize-short-description", "render-no-hits-as-blank",
      "render-no-hits-as-blank-text", };

  private final RemoteControlledPropertiesProvider remoteControl;
  private final ContextControlledPropertiesProvider contextControl;

  public DisplayListMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager,
      final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService)
  {
    super(core, bootstrapManager, user, labelManager, formatSettingsManager,
        searchManager, predefinedSearchBuilder, doctypeService);

    // Both providers are keyed by the render-id and render-classes parameter names and are built
    // once per macro instance, so the same instances serve every execution.
    this.remoteControl = new RemoteControlledPropertiesProvider("render-id",
        "render-classes", DYNAMIC_PARAMETERS);
    this.contextControl = new ContextControlledPropertiesProvider("render-id",
        "render-classes", DYNAMIC_PARAMETERS);
  }

  // macro methods

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    if (ProjectdocLoggingComponents.isDebugEnabled())
    {
      final String msg = "Executing Macro '" + getClass().getSimpleName()
          + "'.";
      ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
          conversionContext, msg);
    }

    final I18NBean i18n = user.createI18n();

    final SpaceAdminConsole console = spaceAdminCenter.ensureConsoleFor(conversionContext);

    final ContentEntityObject entity = conversionContext.getEntity();
    // Context-driven properties need a page: for any other entity, or a null one, the helper stays
    // null and applyDynamicProperties skips the context step.
    final PropertyFromContextHelper propertyFromContext = (entity instanceof Page)
        ? new PropertyFromContextHelper(spaceAdminCenter, console, storeService,
            creator, i18n, (Page) entity)
        : null;

    // Dynamic properties are applied before the remote controller is set up and before the macro
    // context is built, so the macro context is created from the rewritten body.
    final String dynamicBody = applyDynamicProperties(parameters, body,
        conversionContext,  propertyFromContext);

    final RemoteController remoteController = new RemoteController(parameters,
        conversionContext);

    try
    {
      remoteController.provideRemoteControls();

      final ProjectdocMacroContext macroContext = createMacroContext(parameters,
          dynamicBody, conversionContext);

      final String doctypeString = getDoctypeParameter(parameters);

      // A non-null message is an error page for an unconstrained search; returning it skips the
      // query, while the finally block still removes the remote controller.
      final String message = preventIntenseSearchInPreviewMode(parameters,
          macroContext, i18n, doctypeString);

      if (message != null)
      {
        return message;          
      }

      // The fetcher and path context are created per execution and handed to DisplayListHelper
      // together with the macro context.
      final StatefulDocumentPropertyFetcher propertyFetcher = new StatefulDocumentPropertyFetcher(
          spaceAdminCenter, spaceManager, pageManager, xhtmlContentNoMetrics,
          i18n);
      final SelectedPropertyPath.PathContext pathContext = new SelectedPropertyPath.PathContext(storeService,
          propertyFetcher, creator, spaceAdminCenter, spaceManager, pageManager);

      final DisplayListHelper renderer = new DisplayListHelper(
          spaceAdminCenter, creator, bootstrapManager, user, i18n, pageManager,
          storeService, macroContext, pathContext);

      // Space keys are computed once here and passed to the query builder.
      final SpaceKeysSpecification spaceKeysSpec = spaceKeyHelper.calcSearchSpaceKeys(
          parameters, conversionContext);

      final String selectForName = MacroUtils.getParameter(parameters,
          "select-for-name", null);
      // Example: select-for-name set to Name with render-short-description true yields a select of
      // Name, a comma and space, then the localized short description name; without the flag
      // select is just Name. A blank select-for-name leaves any existing select parameter
      // untouched.
      if (StringUtils.isNotBlank(selectForName))
      {
        final StringBuilder selectBuffer = new StringBuilder(24);
        selectBuffer.append(selectForName);
        if(MacroUtils.getParameterAsBoolean(parameters,
                                            "render-short-description", false))
        {
          final String shortDescriptionName = i18n
              .getText("projectdoc.doctype.common.shortDescription");
          selectBuffer.append(", ")
              .append(shortDescriptionName);
        }

        final String select = selectBuffer.toString();

        // This writes into the caller's parameter map, which queryBuilder.createQuery and
        // renderer.createContent read afterwards.
        parameters.put("select", select);
      }

      try
      {
        final Query query = queryBuilder.createQuery(i18n, parameters,
            conversionContext, spaceKeysSpec);

        final List<PropertiesDocument> result = fetcher.run(conversionContext,
            query);

        final String content = renderer.createContent(parameters,
            conversionContext, query, result, true);

        // A null content is handled like an empty result and rendered through the no-hits path.
        if (content != null)
        {
          return content;
        }
        return QueryBuilder.renderNotHits(i18n, parameters);
      }
      catch (final NoSuchLabelException e)
      {
        // NoSuchLabelException is rendered as a no-hits result rather than as an error.
        return QueryBuilder.renderNotHits(i18n, parameters);
      }
      catch (final PropertyPathRecursionException e)
      {
        // Recursive property references abort rendering with an error page built from the id of
        // the offending document.
        return PropertyPathTracker.renderRecursivePropertyReferencesErrorPage(
            bootstrapManager, pageManager, i18n, conversionContext,
            e.getOffendingDocumentId());
      }
    }
    finally
    {
      remoteController.removeRemoteController();
    }
  }

  /**
   * Overload for callers that only hold a macro context; it takes the parameters from that context
   * and applies the same check.
   */
  public static String preventIntenseSearchInPreviewMode(
      final ProjectdocMacroContext macroContext, final I18NBean i18n,
      final String doctypeString)
  {
    return preventIntenseSearchInPreviewMode(macroContext.getParameters(),
        macroContext, i18n, doctypeString);
  }

  /**
   * Returns an error page only when the search has no constraint: not restricted to immediate
   * children, a blank where and a blank doctype; otherwise null. If the unconstrained-queries
   * property is false, which is its default, the check always runs; if it is true, it runs only in
   * preview. Example: property true, not preview, all three unset gives null and the query runs.
   */
  static String preventIntenseSearchInPreviewMode(
      final Map<String, String> parameters,
      final ProjectdocMacroContext macroContext, final I18NBean i18n,
      final String doctypeString)
  {
    // Test for unconstraint query
    final Boolean checkOnlyForPreview = macroContext
        .getPropertyAsBoolean(
            Queries.ALLOW_EXECUTION_OF_UNCONSTRAINT_QUERIES,
            Boolean.FALSE);
    final boolean isPreview = macroContext.isPreview();
    if(!checkOnlyForPreview || isPreview)
    {
      final boolean restrictToChildren = getParameterAsBoolean(parameters,
          "restrict-to-immediate-children", "false");
      if (!restrictToChildren)
      {
        final String whereString = MacroUtils.getParameter(parameters,
            "where", null);
        if (StringUtils.isBlank(whereString))
        {
          if (StringUtils.isBlank(doctypeString))
          {
            return MessageRenderer.renderHelpAndErrorPage(i18n,
                "projectdoc.macros.search.preventUnconstraintQueries");
          }
        }
      }
    }
    return null;
  }

  /**
   * Overridable hook; licensedExecute passes its result to the unconstrained-search check.
   */
  protected String getDoctypeParameter(final Map<String, String> parameters)
  {
    return getParameter(parameters, "doctype", null);
  }

  // internal methods

  private String applyDynamicProperties(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext,
      final PropertyFromContextHelper propertyFromContext)
  {
    // Context control runs first and remote control second on its output, so remote values are
    // applied last when both touch the body.
    final String controlledBody = (propertyFromContext != null)
        ? contextControl.applyDynamicProperties(parameters, body,
            propertyFromContext)
        : body;

    return remoteControl.applyDynamicProperties(parameters, controlledBody,
        conversionContext);
  }
  
  @Override
  protected String getMacroName() {
	  return "projectdoc-display-table";
  }
}
