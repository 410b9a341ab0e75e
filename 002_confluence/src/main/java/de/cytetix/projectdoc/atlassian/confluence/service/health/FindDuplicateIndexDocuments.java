package de.cytetix.projectdoc.atlassian.confluence.service.health;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectdocException;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nUserBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieves duplicates of index documents - pages with a naming pattern
 * indicating that the document is a duplicate of another document.
 *
 */
public class FindDuplicateIndexDocuments implements
    FindDuplicateIndexDocumentsService
{
  // --- members --------------------------------------------------------------

  /**
   * The current user, used for localization.
   */
  private final ProjectdocUser user;

  /**
   * Used as helper to create properties.
   */
  private final PropertiesDocumentCreator creator;

  /**
   * Fetches documents from the Confluence store.
   */
  private final DocumentFetcher fetcher;

  /**
   * Creates PD5 queries from definitions of the macro provided as parameters.
   */
  private final QueryBuilder queryBuilder;

  /**
   * Used to retrieve valid space keys if needed.
   */
  private final SpaceManager spaceManager;

  /**
   * Used to resolve documents and space keys.
   */
  private final PageManager pageManager;

  // --- constructors ---------------------------------------------------------

  /**
   * Default constructor.
   * 
   * @param core
   *          the core macro helper services.
   * @param user
   *          used to get the user for localization purposes.
   * @param searchManager
   *          used to execute the query to retrieve documents.
   * @param predefinedSearchBuilder
   *          used to build such a query.
   * @param doctypeService
   *          provides a list of supported and active doctypes.
   */
  public FindDuplicateIndexDocuments(final CoreMacroServices core,
      ProjectdocUser user, SearchManager searchManager,
      PredefinedSearchBuilder predefinedSearchBuilder,
      ProjectdocDoctypeService doctypeService)
  {
    this.user = user;
    
    final I18nService i18nService = core.getI18nService();

    final SpaceAdminCenter spaceAdminCenter = core.getSpaceAdminCenter();

    spaceManager = core.getSpaceManager();
    pageManager = core.getPageManager();

    final ProjectdocDocumentService storeService = core.getStoreService();
    final ProjectdocMarkerSupport contentMarkerSupport = core
        .getContentMarkerSupport();
    final XhtmlContentHandler xhtmlContentNoMetrics = core
        .getXhtmlContentService();
    final AttachmentManager attachmentManager = core.getAttachmentManager();

    creator = new PropertiesDocumentCreator(spaceAdminCenter, spaceManager,
        user, i18nService, pageManager, attachmentManager,
        xhtmlContentNoMetrics, storeService);
    fetcher = new DocumentFetcher(xhtmlContentNoMetrics, spaceAdminCenter,
        spaceManager, contentMarkerSupport, user, searchManager,
        predefinedSearchBuilder, pageManager, storeService, creator);
    final I18NBean i18n = new I18nUserBean(user);
    final StatefulDocumentPropertyFetcher propertyFetcher =
        new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContentNoMetrics, i18n);
    final SelectedPropertyPath.PathContext pathContext =
        new SelectedPropertyPath.PathContext(storeService, propertyFetcher,
            fetcher, spaceAdminCenter, spaceManager, pageManager);
    queryBuilder = new QueryBuilder(spaceAdminCenter, pathContext, user,
        creator, fetcher, doctypeService, core.createFunctionCallParser());
  }

  // --- interface ------------------------------------------------------------

  @Override
  public PageList findDuplicates(ConversionContext conversionContext,
      String... spaceKeys)
  {
    // No keys means all current spaces, sorted; the same list is stored in the result to report
    // what was traversed.
    final List<String> selectedSpaceKeys = calcSelectedSpaceKeys(spaceKeys);
    final PageList duplicates = new PageList(selectedSpaceKeys);

    final I18NBean i18n = user.createI18n();

    final Map<String, String> parameters = new HashMap<String, String>();
    // Only documents of the doctype "docsection" are queried; the title patterns then filter them
    // in memory.
    parameters.put("doctype", "docsection");
    // The flag is read from the conversion context and defaults to false, so only the new flags
    // are searched unless configured.
    final boolean supportOld = MacroUtils.getPropertyAsBoolean(conversionContext, PROPERTY_SUPPORT_OLD_IDENTIFICATION, false);
    final String where = createWhereClause(i18n, supportOld);
    parameters.put("where", where);
    // The select and where property names are localized for the current user, so they must match
    // the names used in the stored documents.
    final String titleName = i18n.getText("projectdoc.doctype.common.title");
    parameters.put("select", titleName);
    
    final SpaceKeysSpecification spaceKeysSpec = SpaceKeysSpecification
        .fromValidatedSpaceKeys(selectedSpaceKeys);
    final Query query = queryBuilder.createQuery(i18n, parameters,
        conversionContext, spaceKeysSpec);
    try
    {
      final List<PropertiesDocument> result = fetcher.run(conversionContext,
          query);
      for (final PropertiesDocument document : result)
      {
        final Page page = document.getPage();
        // The query only narrows the candidates; whether a page is a duplicate is decided solely
        // by its title.
        if (DuplicatePageUtils.isDuplicate(page))
        {
          duplicates.add(page);
        }
      }

      return duplicates;
    }
    catch (final MacroExecutionException e)
    {
      // The query is included in the message so a failing search can be reproduced from the log.
      throw new ProjectdocException(
          "Failed to execute query '" + query + "': " + e.getMessage(), e);
    }
  }

  /**
   * Assembles a where clause to restrict the query to relevant documents.
   * 
   * @param i18n
   *          the helper for localization.
   * @param supportOld
   *          indicates whether only documents with new flags are retrieved or
   *          also documents with old tags.
   * @return the where clause.
   */
  private String createWhereClause(final I18NBean i18n, final boolean supportOld)
  {
    // The two clauses are wrapped in parentheses because each contains an AND that must bind
    // before the OR.
    if (supportOld)
    {
      return '(' + createNewWhereClause(i18n) + ") OR ("
          + createOldWhereClause(i18n) + ')';
    }
    else
    {
      return createNewWhereClause(i18n);
    }
  }

  /**
   * Assembles a where clause to restrict the query to relevant documents using
   * the new flags type.
   * 
   * @param i18n
   *          the helper for localization.
   * @return the where clause.
   */
  private String createNewWhereClause(final I18NBean i18n)
  {
    final String flagsName = i18n.getText("projectdoc.doctype.common.flags");
    // Both flags must be present: the document is an index document and carries the general
    // projectdoc flag.
    return flagsName + "Exact:\"projectdocxdoctypexindexx\" AND " + flagsName
        + "Exact:\"projectdocxallx\"";
  }

  /**
   * Assembles a where clause to restrict the query to relevant documents using
   * the old tags type.
   * 
   * @param i18n
   *          the helper for localization.
   * @return the where clause.
   */
  private String createOldWhereClause(final I18NBean i18n)
  {
    final String tagsName = i18n.getText("projectdoc.doctype.common.tags");
    // Old documents are marked with tags instead of flags, using the same index-and-all rule
    // without the projectdoc prefix.
    return tagsName + "Exact:\"doctypexindexx\" AND " + tagsName
        + "Exact:\"allx\"";
  }

  /**
   * Both a null array and an empty array select all spaces with status CURRENT; archived spaces
   * are skipped.
   */
  private List<String> calcSelectedSpaceKeys(String... spaceKeys)
  {
    final List<String> selectedSpaceKeys;
    if (spaceKeys == null || spaceKeys.length == 0)
    {
      selectedSpaceKeys = new ArrayList<String>(
          spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT));
      // Sorting gives a stable order for the reported spaces.
      Collections.sort(selectedSpaceKeys);
    }
    else
    {
      // The caller's keys are used as given, unsorted and unchecked; this list is fixed-size and
      // backed by the array.
      selectedSpaceKeys = Arrays.asList(spaceKeys);
    }

    return selectedSpaceKeys;
  }

}
