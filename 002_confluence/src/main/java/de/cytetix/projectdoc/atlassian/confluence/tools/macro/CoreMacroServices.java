/*
 * Declares every Confluence manager and plugin service that macros depend on, so that a single
 * object can hand them all to a macro. Plain getters expose shared services, and the `create`
 * methods build helpers bound to a user or to other helpers. A caller building queries can start
 * from a user and the search infrastructure, or chain the results: `createCreator` gives a
 * `PropertiesDocumentCreator`, which `createDocumentFetcher` accepts, and both then feed the
 * second `createQueryBuilder` overload.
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
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionCallParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionParserService;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.adjust.PropertyAdjustmentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

public interface CoreMacroServices {
  PluginLicenseManager getLicenseManager();

  ApplicationProperties getApplicationProperties();

  I18nService getI18nService();

  SpaceAdminCenter getSpaceAdminCenter();

  FeaturesService getFeaturesService();

  SpaceManager getSpaceManager();

  PageManager getPageManager();

  GroupManager getGroupManager();

  PermissionManager getPermissionManager();

  AttachmentManager getAttachmentManager();

  /**
   * Despite the getter name, it returns the `ProjectdocDocumentService` used to persist documents.
   */
  ProjectdocDocumentService getStoreService();

  ProjectdocMarkerSupport getContentMarkerSupport();

  /**
   * @deprecated switch to {@link #getXhtmlContentService()}
   */
  @Deprecated
  XhtmlContent getXhtmlContent();

  /**
   * The `XhtmlContentHandler` that replaces the deprecated `getXhtmlContent`.
   */
  XhtmlContentHandler getXhtmlContentService();

  SettingsManager getSettingsManager();

  ContentService getContentService();

  DraftManager getDraftManager();

  CreatorService getCreatorService();

  FunctionParserService getFunctionParserService();

  /**
   * Returns a new parser on each call; the overload below binds it to a given function context.
   */
  FunctionCallParser createFunctionCallParser();

  FunctionCallParser createFunctionCallParser(FunctionContext functionContext);

  /**
   * The preview service used by macros to get a document's properties while a page is rendered or
   * previewed.
   */
  DocumentPreviewService getDocumentPreviewService();

  ProjectdocPropertiesDocumentService getProjectdocPropertiesDocumentService();

  ProjectdocUser getUser();

  ProjectdocConfigurationService getConfigurationService();

  PropertyAdjustmentService getPropertyAdjustmentService();

  /**
   * A creator bound to the given user; it is an input to `createDocumentFetcher` and to the second
   * `createQueryBuilder` overload.
   */
  PropertiesDocumentCreator createCreator(ProjectdocUser user);

  /**
   * Returns a fetcher that parses document properties at render time, independent of any user.
   */
  RequestTimeDocumentFetcher createRequestTimeDocumentFetcher();

  /**
   * Combines a user, Confluence search and a document creator into a fetcher for query results.
   */
  DocumentFetcher createDocumentFetcher(ProjectdocUser user, SearchManager searchManager,
      PredefinedSearchBuilder predefinedSearchBuilder, PropertiesDocumentCreator propertiesDocumentCreator);

  /**
   * Builds a query builder directly from the search infrastructure and the doctype service.
   */
  QueryBuilder createQueryBuilder(ProjectdocUser user, SearchManager searchManager,
      PredefinedSearchBuilder predefinedSearchBuilder, ProjectdocDoctypeService doctypeService);

  /**
   * Builds a query builder from an existing creator and fetcher, for callers that already hold
   * them.
   */
  QueryBuilder createQueryBuilder(ProjectdocUser user, PropertiesDocumentCreator propertiesDocumentCreator,
      DocumentFetcher documentFetcher, ProjectdocDoctypeService doctypeService);
}
