/*
 * A Confluence macro that runs a projectdoc query, given by the where parameter and optional space
 * keys, and shows the Confluence tasks report restricted to the pages the query finds. execute
 * first guards against a missing where clause. It then builds the query, fetches the matching page
 * IDs through the document fetcher and compares their count with a configurable limit. Within the
 * limit, a TaskReportRenderer turns the same macro context and the ID list into rendered output.
 * Above the limit, or on a failure, a help and error page is returned instead.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.task;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.macro.ProjectdocMacro;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.display.DisplayListMacro;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a tasks report on the documents selected by the given query.
 */
public class TasksReportMacro extends ProjectdocMacro
{
  // ********************************* Constants *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(TasksReportMacro.class);

  /**
   * Property read through the macro context that caps how many selected pages may feed the report;
   * it carries a dotted and a dashed form of the name.
   */
  private static final PropertyName MAX_INITIAL_PAGES =
      new PropertyName("projectdoc.tasks-report-macro.maxInitialPages",
          "max-initial-pages");

  /**
   * Fallback handed to the property lookup when no limit is configured.
   */
  private static final Integer DEFAULT_MAX_INITIAL_PAGES = 100;

  // ********************************** Fields **********************************

  private final XhtmlContentHandler xhtmlContent;

  private final UserAccessor userManager;

  private final QueryBuilder queryBuilder;

  private final SpaceKeysHelper spaceKeyHelper;

  private final DocumentFetcher fetcher;

  // ******************************** Constructors ********************************

  protected TasksReportMacro(final ProjectdocUser user,
      final CoreMacroServices services, final UserAccessor userManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final LabelManager labelManager)
  {
    super(user, services);
    this.xhtmlContent = services.getXhtmlContentService();

    this.userManager = userManager;

    // One document creator is shared by the fetcher and the query builder, and the fetcher is
    // built first because the query builder takes it as an argument.
    final PropertiesDocumentCreator creator =
        services.createCreator(user);
    this.fetcher = services.createDocumentFetcher(user, searchManager,
        predefinedSearchBuilder, creator);
    this.queryBuilder = services.createQueryBuilder(user, creator, fetcher,
        doctypeService);
    // Resolves the space-keys parameter into the spaces the query searches.
    this.spaceKeyHelper = new SpaceKeysHelper(services.getSpaceAdminCenter(),
        services.getSpaceManager(), labelManager);
  }

  // ********************************* Methods **********************************

  @Override
  public Macro.BodyType getBodyType()
  {
    // The macro takes no body; all of its input comes from its parameters.
    return Macro.BodyType.NONE;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  @Override
  protected String execute(final ProjectdocUser user,
      final ProjectdocMacroContext macroContext,
      @Nullable final RenderingPropertiesDocument currentDocument)
  {
    final String where = macroContext.getParameter("where", null);

    final I18NBean i18n = user.createI18n();
    
    // Without a where clause no search runs, and the helper's result is returned in place of a
    // report.
    if (StringUtils.isBlank(where))
    {
      return DisplayListMacro.preventIntenseSearchInPreviewMode(macroContext,
          i18n, null);
    }

    try
    {
      final List<Long> selectedPageIds = fetchSelectedPageIds(macroContext,
          i18n);
      // Example: 150 selected pages against the default limit of 100 take the too-many-hits
      // branch, while exactly 100 are still rendered.
      final int maxInitialPages = macroContext.getPropertyAsIntegerSafe(
          MAX_INITIAL_PAGES, DEFAULT_MAX_INITIAL_PAGES);
      
      final int selectedPageIdsSize = selectedPageIds.size();
      // An empty list comes from a query with no matches and also from a failed fetch, because
      // fetchDocuments maps fetch errors to an empty list.
      if (selectedPageIds.isEmpty())
      {
        // A label that does not exist so that no tasks are reported.
        macroContext.getParameters().put("labels", "projectdoc##NOTEXISTS##");
      } else if (selectedPageIdsSize > maxInitialPages)
      {
        final String key = "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-tasks-report-macro.tooManyHits";
        // The summary text receives the limit; the contents text receives the actual count and
        // then the limit, in that order.
        final String summary = i18n.getText(key + ".summary",
            new Object[] {maxInitialPages});
        final String contents = i18n.getText(key + ".contents",
            new Object[] {selectedPageIdsSize, maxInitialPages});

        // The title and reference keys are formed from the same prefix as the summary and contents
        // keys, so all four texts share one i18n namespace.
        return MacroUtils.renderHelpAndErrorPage(i18n, key + ".title", summary,
            contents, key + ".ref");
      }

      // The renderer reads the same macro context, including the labels value set above for an
      // empty selection; with an empty ID list it also writes no pages parameter.
      final TaskReportRenderer renderer =
          new TaskReportRenderer(xhtmlContent, macroContext,
              userManager);
      return renderer.renderXmlSnippet(selectedPageIds);
    } catch (final RuntimeException | XMLStreamException | XhtmlException e)
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error(
            "Cannot render Tasks Report for user '{}' on page '{}': {}",
            new Object[] {user.getName(), macroContext.getFullPageTitle(),
                e.getMessage()});
      }

      return MacroUtils.renderHelpAndErrorPage(i18n,
          "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-tasks-report-macro.executionError");
    }
  }

  private List<Long> fetchSelectedPageIds(
      final ProjectdocMacroContext macroContext, final I18NBean i18n)
  {
    final Query query = createQuery(macroContext, i18n);
    // The query is built and the fetch runs in the same conversion context of the macro.
    return fetchDocuments(macroContext.getConversionContext(), query);
  }

  private Query createQuery(final ProjectdocMacroContext macroContext,
      final I18NBean i18n)
  {
    // Space keys that are absent are passed on as null, and the helper decides which spaces to
    // search.
    final String spaceKeys = macroContext.getParameter("space-keys", null);
    final SpaceKeysSpecification spaceKeysSpec =
        spaceKeyHelper.calcSearchSpaceKeys(macroContext.getConversionContext(),
            null, spaceKeys);
    // The query builder receives the full parameter map, so the where clause and any other query
    // parameters reach it directly.
    return queryBuilder.createQuery(i18n, macroContext.getParameters(),
        macroContext.getConversionContext(), spaceKeysSpec);
  }

  private List<Long> fetchDocuments(final ConversionContext conversionContext,
      final Query query)
  {
    try
    {
      // Only references are fetched, as page IDs, which is all the tasks report needs.
      return fetcher.runToReferences(conversionContext, query);
    } catch (final MacroExecutionException e)
    {
      // A failed search yields an empty selection, which execute turns into an empty report rather
      // than an error page.
      return Collections.emptyList();
    }
  }

}
