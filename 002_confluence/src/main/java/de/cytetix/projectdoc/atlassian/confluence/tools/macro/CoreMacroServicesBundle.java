/*
 * Holds the services, managers and helpers that the macros need; they are passed in once through
 * the constructor and handed back unchanged by the getters. The function parser is the only
 * service with a default: when none is passed, a SimpleFunctionParserService is created in its
 * place. The bundle also acts as a factory, wiring its held services into fresh creators, document
 * fetchers and query builders on every call, with nothing cached between calls. The three-argument
 * createQueryBuilder shows the order these objects depend on: it builds a creator, then a fetcher
 * that uses that creator, then the query builder that uses both. Every field is final, so the
 * bundle itself holds no state that changes after construction.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.macro;

import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.config.ProjectdocConfigurationService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.CreatorService;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.persistence.RequestTimeDocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocPropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nUserBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.DefaultFunctionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionCallParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionParserService;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.SimpleFunctionParserService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.adjust.PropertyAdjustmentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

/**
 * A simple bundle of services, helpers, managers, etc. used by the
 * ProjectDoc-macros.
 */
public class CoreMacroServicesBundle
    implements CoreMacroServices
{
  // ********************************* Fields *********************************

  private final PluginLicenseManager licenseManager;
  private final ApplicationProperties applicationProperties;
  private final I18nService i18nService;
  private final SpaceAdminCenter spaceAdminCenter;
  private final FeaturesService featuresService;
  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  private final AttachmentManager attachmentManager;
  /**
   * Two similarly named services are held here: storeService is the ProjectdocDocumentService
   * returned by getStoreService and passed to every factory, while documentService is the
   * ProjectdocPropertiesDocumentService returned only by getProjectdocPropertiesDocumentService.
   */
  private final ProjectdocDocumentService storeService;
  private final ProjectdocPropertiesDocumentService documentService;
  private final ProjectdocMarkerSupport contentMarkerSupport;
  private final CreatorService creatorService;
  private final ContentService contentService;
  private final DraftManager draftManager;
  private final GroupManager groupManager;
  private final PermissionManager permissionManager;
  /**
   * The factory methods wire in xhtmlContentService rather than this field, so this field is
   * reachable only through getXhtmlContent.
   */
  @Deprecated
  private final XhtmlContent xhtmlContent;
  private final XhtmlContentHandler xhtmlContentService;
  private final FunctionParserService functionParserService;
  private final SettingsManager settingsManager;
  private final DocumentPreviewService documentPreviewService;
  /**
   * This user is returned by getUser only; createCreator, createDocumentFetcher and
   * createQueryBuilder use the user passed to them, whose parameter hides this field inside those
   * methods.
   */
  private final ProjectdocUser user;
  private final ProjectdocConfigurationService configurationService;
  private final PropertyAdjustmentService propertyAdjustmentService;

  // ****************************** Initializer *******************************

  public CoreMacroServicesBundle(final PluginLicenseManager licenseManager,
      final ApplicationProperties applicationProperties,
      final I18nService i18nService, final SpaceAdminCenter spaceAdminCenter,
      final FeaturesService featuresService, final SpaceManager spaceManager,
      final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final ProjectdocDocumentService storeService,
      final ProjectdocPropertiesDocumentService documentService,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final CreatorService creatorService, final ContentService contentService,
      final DraftManager draftManager, final GroupManager groupManager,
      final PermissionManager permissionManager, final XhtmlContent xhtmlContent,
      final XhtmlContentHandler xhtmlContentService,
      final FunctionParserService functionParserService,
      final SettingsManager settingsManager,
      final DocumentPreviewService documentPreviewService,
      final ProjectdocUser user,
      final ProjectdocConfigurationService configurationService,
      final PropertyAdjustmentService propertyAdjustmentService)
  {
    // References are stored as given, with no null checks except for the function parser, so a
    // null service is simply returned by its getter or passed on into the objects the factories
    // build.
    this.licenseManager = licenseManager;
    this.applicationProperties = applicationProperties;
    this.i18nService = i18nService;
    this.spaceAdminCenter = spaceAdminCenter;
    this.featuresService = featuresService;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.storeService = storeService;
    this.documentService = documentService;
    this.contentMarkerSupport = contentMarkerSupport;
    this.creatorService = creatorService;
    this.contentService = contentService;
    this.draftManager = draftManager;
    this.groupManager = groupManager;
    this.permissionManager = permissionManager;
    this.xhtmlContent = xhtmlContent;
    this.xhtmlContentService = xhtmlContentService;
    // The fallback ensures createFunctionCallParser always has a service to call, even when no
    // parser service is configured.
    this.functionParserService = functionParserService != null
        ? functionParserService
        : new SimpleFunctionParserService();
    this.settingsManager = settingsManager;
    this.documentPreviewService = documentPreviewService;
    this.user = user;
    this.configurationService = configurationService;
    this.propertyAdjustmentService = propertyAdjustmentService;
  }

  // ********************************* Methods ********************************

  @Override
  public PluginLicenseManager getLicenseManager()
  {
    // Each getter returns the same held reference on every call, so callers share one service
    // instance.
    return licenseManager;
  }

  @Override
  public ApplicationProperties getApplicationProperties()
  {
    return applicationProperties;
  }

  @Override
  public I18nService getI18nService()
  {
    return i18nService;
  }

  @Override
  public SpaceAdminCenter getSpaceAdminCenter()
  {
    return spaceAdminCenter;
  }

  @Override
  public FeaturesService getFeaturesService()
  {
    return featuresService;
  }

  @Override
  public SpaceManager getSpaceManager()
  {
    return spaceManager;
  }

  @Override
  public PageManager getPageManager()
  {
    return pageManager;
  }

  @Override
  public AttachmentManager getAttachmentManager()
  {
    return attachmentManager;
  }

  @Override
  public ProjectdocDocumentService getStoreService()
  {
    return storeService;
  }

  @Override
  public ProjectdocMarkerSupport getContentMarkerSupport()
  {
    return contentMarkerSupport;
  }

  @Override
  @Deprecated
  public XhtmlContent getXhtmlContent()
  {
    return xhtmlContent;
  }

  @Override
  public XhtmlContentHandler getXhtmlContentService()
  {
    return xhtmlContentService;
  }

  @Override
  public SettingsManager getSettingsManager()
  {
    return settingsManager;
  }

  @Override
  public ContentService getContentService()
  {
    return contentService;
  }

  @Override
  public DraftManager getDraftManager()
  {
    return draftManager;
  }

  @Override
  public GroupManager getGroupManager()
  {
    return groupManager;
  }

  @Override
  public PermissionManager getPermissionManager()
  {
    return permissionManager;
  }

  @Override
  public CreatorService getCreatorService()
  {
    return creatorService;
  }

  @Override
  public FunctionParserService getFunctionParserService()
  {
    return functionParserService;
  }

  @Override
  public FunctionCallParser createFunctionCallParser()
  {
    // Each call creates a new DefaultFunctionContext, so parsers from this method never share a
    // context object with one another.
    final FunctionContext context = new DefaultFunctionContext();
    return createFunctionCallParser(context);
  }

  @Override
  public FunctionCallParser createFunctionCallParser(
      final FunctionContext context)
  {
    // The caller's context is handed straight to the configured parser service, which is the
    // SimpleFunctionParserService when none was passed to the constructor.
    return functionParserService.callParser(context);
  }

  @Override
  public DocumentPreviewService getDocumentPreviewService()
  {
    return documentPreviewService;
  }

  @Override
  public ProjectdocUser getUser()
  {
    return user;
  }

  @Override
  public ProjectdocConfigurationService getConfigurationService()
  {
    return configurationService;
  }

  @Override
  public PropertyAdjustmentService getPropertyAdjustmentService()
  {
    return propertyAdjustmentService;
  }

  @Override
  public ProjectdocPropertiesDocumentService getProjectdocPropertiesDocumentService()
  {
    return documentService;
  }

  @Override
  public PropertiesDocumentCreator createCreator(final ProjectdocUser user)
  {
    // The creator is built for the user passed in, not for the bundle's own user field; the
    // argument order must match the PropertiesDocumentCreator constructor, because several of its
    // parameters are services that could be confused with one another.
    return new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
        i18nService, pageManager, attachmentManager, xhtmlContentService,
        storeService);
  }

  @Override
  public RequestTimeDocumentFetcher createRequestTimeDocumentFetcher()
  {
    // This fetcher takes no user, and it is the only factory product wired with creatorService; a
    // new instance is built on every call.
    return new RequestTimeDocumentFetcher(i18nService, spaceAdminCenter,
        spaceManager, pageManager, attachmentManager, storeService,
        creatorService, contentMarkerSupport, xhtmlContentService);
  }

  @Override
  public DocumentFetcher createDocumentFetcher(final ProjectdocUser user,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final PropertiesDocumentCreator creator)
  {
    // The search manager, the predefined search builder and the creator come from the caller on
    // each call, and the remaining dependencies come from the bundle; createQueryBuilder passes a
    // creator built for the same user.
    return new DocumentFetcher(xhtmlContentService, spaceAdminCenter,
        spaceManager, contentMarkerSupport, user, searchManager,
        predefinedSearchBuilder, pageManager, storeService, creator);
  }

  @Override
  public QueryBuilder createQueryBuilder(final ProjectdocUser user,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      ProjectdocDoctypeService doctypeService)
  {
    // The creator must be built first, because the document fetcher takes it as an argument; both
    // are built for the same user and then handed to the four-argument overload.
    final PropertiesDocumentCreator creator = createCreator(user);
    final DocumentFetcher fetcher = createDocumentFetcher(user, searchManager,
        predefinedSearchBuilder, creator);
    return createQueryBuilder(user, creator, fetcher, doctypeService);
  }

  @Override
  public QueryBuilder createQueryBuilder(final ProjectdocUser user,
      final PropertiesDocumentCreator creator, final DocumentFetcher fetcher,
      ProjectdocDoctypeService doctypeService)
  {
    // The I18N bean is created for the given user and is used only by the property fetcher built
    // below.
    final I18NBean i18n = new I18nUserBean(user);
    // A new property fetcher is built for each query builder, so no property fetcher instance is
    // shared between builders.
    final StatefulDocumentPropertyFetcher propertyFetcher = new StatefulDocumentPropertyFetcher(
        spaceAdminCenter, spaceManager, pageManager, xhtmlContentService, i18n);
    // The path context receives the same document fetcher that is given to the QueryBuilder, so
    // selected property paths are resolved through the fetcher the builder itself uses.
    final SelectedPropertyPath.PathContext pathContext = new SelectedPropertyPath.PathContext(
        storeService, propertyFetcher, fetcher, spaceAdminCenter, spaceManager,
        pageManager);

    // The function call parser comes from the no-argument overload, so it always uses a fresh
    // DefaultFunctionContext; neither the user nor the doctype service affects it.
    return new QueryBuilder(spaceAdminCenter, pathContext, user, creator,
        fetcher, doctypeService, createFunctionCallParser());
  }

}
