package de.cytetix.projectdoc.extension.webapi.rest.docs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.StringFunctionCallParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.adjust.PropertyAdjustmentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryExecuter;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Locale;
import java.util.Map;

/**
 * Helper for queries.
 */
public class QueryHelper
{
  // **********************************************************************
  // ****                                                              ****
  // **** A t t r i b u t e s                                         ****
  // ****                                                              ****
  // **********************************************************************

  /**
   * The user that performs the conversion.
   */
  private final ProjectdocUser user;

  private final I18nService i18nService;

  private final PageManager pageManager;

  private final AttachmentManager attachmentManager;

  private final LabelManager labelManager;

  private final ProjectdocDocumentService documentService;

  private final XhtmlContentHandler xhtmlContent;

  private final SpaceManager spaceManager;

  private final SearchManager searchManager;

  private final PredefinedSearchBuilder predefinedSearchBuilder;

  private final ProjectdocMarkerSupport contentMarkerSupport;

  private final SpaceAdminCenter spaceAdminCenter;

  private final ProjectdocDoctypeService doctypeService;

  private final PropertyAdjustmentService propertyAdjustmentService;

  // **********************************************************************
  // ****                                                              ****
  // **** C o n s t r u c t o r                                       ****
  // ****                                                              ****
  // **********************************************************************

  /**
   * Default constructor.
   * 
   * @param user the user that performs the conversion.
   * @param i18nService the service to access internationalized information.
   * @param pageManager the manager to read pages from.
   * @param attachmentManager the manager to read attachments.
   * @param labelManager the label manager to access labels.
   * @param documentService the service to access projectdoc documents.
   * @param xhtmlContent handler for the xhtml content.
   * @param spaceManager the manager to access spaces.
   * @param searchManager the search manager used to search for content matching
   *          the labels.
   * @param predefinedSearchBuilder the builder to create search queries based
   *          on a list of labels.
   * @param contentMarkerSupport the support for content markers.
   * @param spaceAdminCenter the access to space administration information.
   * @param doctypeService the service to map projectdoc documents to doctypes.
   * @param propertyAdjustmentService service to adjust property values.
   */
  public QueryHelper(final ProjectdocUser user,
      final I18nService i18nService, final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final LabelManager labelManager,
      final ProjectdocDocumentService documentService,
      final XhtmlContentHandler xhtmlContent,
      final SpaceManager spaceManager, final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDoctypeService doctypeService,
      final PropertyAdjustmentService propertyAdjustmentService)
  {
    this.user = user;
    this.i18nService = i18nService;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.labelManager = labelManager;
    this.documentService = documentService;
    this.xhtmlContent = xhtmlContent;
    this.spaceManager = spaceManager;
    this.searchManager = searchManager;
    this.predefinedSearchBuilder = predefinedSearchBuilder;
    this.contentMarkerSupport = contentMarkerSupport;
    this.spaceAdminCenter = spaceAdminCenter;
    this.doctypeService = doctypeService;
    this.propertyAdjustmentService = propertyAdjustmentService;
  }

  // **********************************************************************
  // ****                                                              ****
  // **** Business Methods                                             ****
  // ****                                                              ****
  // **********************************************************************

  /**
   * Creates a query executor which fetches all documents matching the
   * parameters without restricting to the result size.
   * <p>
   * There are usecases, such as label cloud, where the upper limit is
   * processed directly. All the other query consumer should use
   * {@link #createQueryExecutor(I18NBean, Map) createQueryExecutor} instead.
   * 
   * @param i18n to provide internationalized information.
   * @param parameters the parameters describing the query.
   * @return an executor for the query described by the parameters.
   */
  public QueryExecuter createUnlimitedQueryExecutor(final I18NBean i18n,
      final Map<String, String> parameters) throws MacroExecutionException
  {
    // The locale is resolved per call from the user's locale manager, so each executor reflects
    // the user's current setting.
    final Locale locale = user.getLocaleManager().getLocale(
        user.getUser());
    // A fresh conversion context per call; createQuery sets the forceExpand property on it, so it
    // must not be shared between executors.
    final ConversionContext conversionContext = CopyConversionContextHelper
        .createFrom();

    // The same creator instance is passed to the query, the fetcher and the executor so that
    // helper documents created on the fly are seen consistently by all of them.
    final PropertiesDocumentCreator creator = new PropertiesDocumentCreator(
        spaceAdminCenter, spaceManager, user, i18nService, pageManager,
        attachmentManager, xhtmlContent, documentService,
        propertyAdjustmentService);

    // Passing true lifts the limit on the sublist width; callers then have to apply any upper
    // bound themselves, as the label cloud does.
    final Query searchQuery = createQuery(creator, parameters, i18n,
        conversionContext, true);

    // The executor receives the same conversion context that was used to build the query, so the
    // forceExpand property set there also applies during execution.
    final QueryExecuter executer = new QueryExecuter(searchQuery,
        conversionContext, xhtmlContent, spaceAdminCenter, spaceManager,
        contentMarkerSupport, i18n, locale, user, searchManager,
        predefinedSearchBuilder, pageManager, documentService, creator);
    return executer;
  }

  /**
   * Creates a query executor from the parameters.
   * 
   * @param i18n to provide internationalized information.
   * @param parameters the parameters describing the query.
   * @return an executor for the query described by the parameters.
   */
  public QueryExecuter createQueryExecutor(final I18NBean i18n,
      final Map<String, String> parameters) throws MacroExecutionException
  {
    // Same setup as the unlimited variant; the only difference is the flag passed to createQuery.
    final Locale locale = user.getLocaleManager().getLocale(
        user.getUser());
    final ConversionContext conversionContext = CopyConversionContextHelper
        .createFrom();

    final PropertiesDocumentCreator creator = new PropertiesDocumentCreator(
        spaceAdminCenter, spaceManager, user, i18nService, pageManager,
        attachmentManager, xhtmlContent, documentService,
        propertyAdjustmentService);

    // Passing false keeps the upper limit on the sublist width that the query builder applies.
    final Query searchQuery = createQuery(creator, parameters, i18n,
        conversionContext, false);

    final QueryExecuter executer = new QueryExecuter(searchQuery,
        conversionContext, xhtmlContent, spaceAdminCenter, spaceManager,
        contentMarkerSupport, i18n, locale, user, searchManager,
        predefinedSearchBuilder, pageManager, documentService, creator);
    return executer;
  }

  /**
   * Create the query from the parameters.
   * 
   * @param creator to create helper documents on the fly.
   * @param parameters the parameters to be parsed into the query object.
   * @param i18n to provide internationalized information.
   * @param conversionContext the context to describe the document fetching and
   *          conversioning more closely.
   * @param unlimited determines if the upper sublist width is limited.
   * @return a query describing the parameters.
   */
  private Query createQuery(final PropertiesDocumentCreator creator,
      final Map<String, String> parameters, final I18NBean i18n,
      final ConversionContext conversionContext, final boolean unlimited)
  {
    // All collaborators are created per query; none of them is kept in a field, so no state leaks
    // between queries.
    final SpaceKeysHelper spaceKeyHelper = new SpaceKeysHelper(
        spaceAdminCenter, spaceManager, labelManager);
    final DocumentFetcher fetcher = new DocumentFetcher(xhtmlContent,
        spaceAdminCenter, spaceManager, contentMarkerSupport, user,
        searchManager, predefinedSearchBuilder, pageManager, documentService,
        creator);
    // This fetcher is stateful, so a new instance is created for each query rather than shared.
    final StatefulDocumentPropertyFetcher propertyFetcher = new StatefulDocumentPropertyFetcher(
        spaceAdminCenter, spaceManager, pageManager, xhtmlContent, i18n);

    final SelectedPropertyPath.PathContext pathContext = new SelectedPropertyPath.PathContext(
        documentService, propertyFetcher, creator, spaceAdminCenter,
        spaceManager, pageManager);

    // The unlimited flag is handed to the builder, which decides how the result sublist width is
    // bounded.
    final QueryBuilder builder = new QueryBuilder(spaceAdminCenter,
        pathContext, user, creator, fetcher, doctypeService,
        StringFunctionCallParser.create(), unlimited);

    // The space keys are calculated before forceExpand is set, so this calculation runs against
    // the context as it was created.
    final SpaceKeysSpecification spaceKeysSpec = spaceKeyHelper
        .calcSearchSpaceKeys(parameters, conversionContext);

    // Set just before building the query so that it applies while the query is built and later
    // when it is executed with the same context.
    conversionContext.setProperty("forceExpand", "true");

    return builder.createQuery(i18n, parameters, conversionContext,
        spaceKeysSpec);
  }

}
