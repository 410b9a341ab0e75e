/*
 * Decides whether Confluence spaces hold projectdoc documents by building, for one space at a
 * time, a query that asks for at most one document with any doctype value and checking whether the
 * search returns a hit. Three methods scan every current space the user may administer, and a
 * fourth checks a single given key. All four build the parameter map once per call from the user's
 * localized property names, and only the space specification changes per query. The two list
 * methods stop on the first failed search and throw ProjectdocException. The report method records
 * the failure for that space and moves on.
 */
package de.cytetix.projectdoc.atlassian.confluence.service.finder;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectdocException;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectdocSpaceFinderService extends AbstractFinderService
    implements SpaceFinderService
{
  // ******************************** Methods *********************************

  /**
   * Constructs a finder service.
   * 
   * @param core
   *          the core services to access Confluence and projectdoc.
   * @param user
   *          the user requesting the documents.
   * @param searchManager
   *          the manager to run searches.
   * @param predefinedSearchBuilder
   *          the builder for predefined searches.
   * @param doctypeService
   *          the service to access doctypes.
   */
  public ProjectdocSpaceFinderService(final CoreMacroServices core,
      final ProjectdocUser user, final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService)
  {
    // The base constructor builds the query builder and fetcher that every method here depends on,
    // and this class adds no state of its own.
    super(core, user, searchManager, predefinedSearchBuilder, doctypeService);
  }

  // ********************************* Queries ********************************

  @Override
  public List<Space> findProjectdocSpaces(
      final ConversionContext conversionContext)
  {
    final I18NBean i18n = user.createI18n();

    // The same map is reused for every space, so the only per-space difference in each query is
    // the space key specification.
    final Map<String, String> parameters = createQueryParameters(i18n);

    // Only spaces with CURRENT status are scanned. The list is sized for the case where every key
    // matches.
    final Collection<String> allSpaceKeys =
        this.spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT);
    final List<Space> spaces = new ArrayList<Space>(allSpaceKeys.size());
    for (final String spaceKey : allSpaceKeys)
    {
      final Space space = this.spaceManager.getSpace(spaceKey);
      // A key whose space lookup returns null, or a space the user cannot administer, is skipped
      // without running a search.
      if (space != null && user.hasPermissionsToAdminister(space))
      {
        // The key is passed as already validated, since it comes from the space manager's own key
        // list.
        final SpaceKeysSpecification spaceKeysSpec =
            SpaceKeysSpecification.fromValidatedSpaceKey(spaceKey);
        final Query query = this.queryBuilder.createQuery(i18n, parameters,
            conversionContext, spaceKeysSpec);
        try
        {
          final SearchResults result =
              this.fetcher.runSearch(conversionContext, query);
          // The query asks for at most one hit, so a size above zero means at least one document
          // with a doctype value exists in the space.
          final boolean hasProjectdocDocuments = result.size() > 0;
          if (hasProjectdocDocuments)
          {
            spaces.add(space);
          }
        }
        catch (final MacroExecutionException e)
        {
          // One failed search aborts the whole scan. Any spaces found so far are discarded, and
          // the cause is wrapped in the thrown exception.
          final String errorMessage =
              "Failed to determine projectdoc on '" + spaceKey + "': "
                  + e.getMessage();
          throw new ProjectdocException(errorMessage, e);
        }
      }
    }

    return spaces;
  }

  /**
   * Follows the same loop as findProjectdocSpaces, but returns keys instead of Space objects.
   */
  @Override
  public List<String> findProjectdocSpaceKeys(
      final ConversionContext conversionContext)
  {
    final I18NBean i18n = user.createI18n();

    final Map<String, String> parameters = createQueryParameters(i18n);

    final Collection<String> allSpaceKeys =
        this.spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT);
    final List<String> projectdocSpaceKeys =
        new ArrayList<String>(allSpaceKeys.size());
    for (final String spaceKey : allSpaceKeys)
    {
      final Space space = this.spaceManager.getSpace(spaceKey);
      if (space != null && user.hasPermissionsToAdminister(space))
      {
        final SpaceKeysSpecification spaceKeysSpec =
            SpaceKeysSpecification.fromValidatedSpaceKey(spaceKey);
        final Query query = this.queryBuilder.createQuery(i18n, parameters,
            conversionContext, spaceKeysSpec);
        try
        {
          final SearchResults result =
              this.fetcher.runSearch(conversionContext, query);
          final boolean hasProjectdocDocuments = result.size() > 0;
          if (hasProjectdocDocuments)
          {
            projectdocSpaceKeys.add(spaceKey);
          }
        }
        catch (final MacroExecutionException e)
        {
          final String errorMessage =
              "Failed to determine projectdoc on '" + spaceKey + "': "
                  + e.getMessage();
          // As in findProjectdocSpaces, one failure throws and drops the keys collected so far.
          throw new ProjectdocException(errorMessage, e);
        }
      }
    }

    return projectdocSpaceKeys;
  }

  /**
   * Unlike the two list methods, this one does not throw on a failed search. Every administered
   * current space gets exactly one entry, either a success or an error.
   */
  @Override
  public ProjectdocSpaceReport fetchProjectdocSpaceReport(
      final ConversionContext conversionContext)
  {
    final I18NBean i18n = user.createI18n();

    final Map<String, String> parameters = createQueryParameters(i18n);

    final ProjectdocSpaceReport report = new ProjectdocSpaceReport();
    for (final String spaceKey : this.spaceManager
        .getAllSpaceKeys(SpaceStatus.CURRENT))
    {
      final Space space = this.spaceManager.getSpace(spaceKey);
      if (space != null && user.hasPermissionsToAdminister(space))
      {
        final SpaceKeysSpecification spaceKeysSpec =
            SpaceKeysSpecification.fromValidatedSpaceKey(spaceKey);
        final Query query = this.queryBuilder.createQuery(i18n, parameters,
            conversionContext, spaceKeysSpec);
        try
        {
          final SearchResults result =
              this.fetcher.runSearch(conversionContext, query);
          final boolean hasProjectdocDocuments = result.size() > 0;
          // Spaces without projectdoc documents also get an entry, with the flag set to false,
          // whereas the list methods simply leave them out.
          final ProjectdocSpaceReport.SpaceReport spaceReport =
              ProjectdocSpaceReport.SpaceReport.createSuccess(spaceKey,
                  hasProjectdocDocuments);
          report.addReport(spaceReport);
        }
        catch (final MacroExecutionException e)
        {
          final String errorMessage =
              "Failed to determine projectdoc on '" + spaceKey + "': "
                  + e.getMessage();
          // An error entry carries false as its flag. The loop then continues with the next key.
          final ProjectdocSpaceReport.SpaceReport spaceReport =
              ProjectdocSpaceReport.SpaceReport.createError(spaceKey,
                  errorMessage);
          report.addReport(spaceReport);
        }
      }
    }

    return report;
  }

  /**
   * Unlike the scanning methods, this performs no space lookup and no administer-permission check.
   * The given key goes straight into the query specification.
   */
  @Override
  public boolean isProjectdocSpace(final ConversionContext conversionContext,
      final String spaceKey)
  {
    final I18NBean i18n = user.createI18n();

    final Map<String, String> parameters = createQueryParameters(i18n);
    final SpaceKeysSpecification spaceKeysSpec =
        SpaceKeysSpecification.fromValidatedSpaceKey(spaceKey);
    final Query query = this.queryBuilder.createQuery(i18n, parameters,
        conversionContext, spaceKeysSpec);
    try
    {
      final SearchResults result =
          this.fetcher.runSearch(conversionContext, query);
      final boolean hasProjectdocDocuments = result.size() > 0;
      return hasProjectdocDocuments;
    }
    catch (final MacroExecutionException e)
    {
      final String errorMessage =
          "Failed to determine projectdoc on '" + spaceKey + "': "
              + e.getMessage();
      throw new ProjectdocException(errorMessage, e);
    }
  }

  // ******************************** Private *********************************

  private static Map<String, String> createQueryParameters(
      final I18NBean i18n)
  {
    final Map<String, String> parameters = new HashMap<String, String>();

    // One hit is enough to answer whether the space has any projectdoc documents, so the search
    // stops early.
    parameters.put("max-hit-count", "1");

    final String where = createWhereClause(i18n);
    parameters.put("where", where);

    // The title property is selected under its localized name, which keeps the requested result to
    // a single column.
    final String titleName = i18n.getText("projectdoc.doctype.common.title");
    parameters.put("select", titleName);

    return parameters;
  }

  private static String createWhereClause(final I18NBean i18n)
  {
    final String doctypeName =
        i18n.getText("projectdoc.doctype.common.doctype");
    // The open range matches any document that has some value for the localized doctype property.
    // For example, if the text resolves to "Doctype", the clause reads "Doctype:[* TO *]".
    return doctypeName + ":[* TO *]";
  }

}
