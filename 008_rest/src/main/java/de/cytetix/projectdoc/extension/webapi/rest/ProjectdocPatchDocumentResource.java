package de.cytetix.projectdoc.extension.webapi.rest;

import com.atlassian.annotations.ExperimentalApi;
import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.access.AccessControlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.webapi.rest.docs.QueryHelper;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.PropertyInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SectionInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.response.ResponseConfig;
import de.cytetix.projectdoc.extension.webapi.rest.types.HttpHeaderHelper;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Support for patching documents.
 */
@Path("/patch")
@PublicApi
public class ProjectdocPatchDocumentResource {

  /**
   * The URI information of the current request.
   */
  @Context
  private UriInfo uriInfo;

  protected final AddonDescriptor addonDescriptor;
  protected final CoreMacroServices core;
  protected final ProjectdocUser user;
  protected final I18nService i18nService;

  protected final PageManager pageManager;
  protected final AttachmentManager attachmentManager;

  protected final ProjectdocDocumentService documentService;
  protected final XhtmlContentHandler xhtmlContent;

  protected final SpaceManager spaceManager;
  protected final SpaceAdminCenter spaceAdminCenter;

  protected final QueryHelper queryHelper;

  private final AccessControlService accessControlService;

  /**
   * Most collaborators are taken from the core services, so this resource uses the same user,
   * managers and store as the processor it creates.
   */
  public ProjectdocPatchDocumentResource(
          final AddonDescriptor addonDescriptor,
          final CoreMacroServices core,
          final QueryHelper queryHelper,
          final AccessControlService accessControlService) {
    this.addonDescriptor = addonDescriptor;
    this.core = core;
    this.user = core.getUser();
    this.i18nService = core.getI18nService();

    this.pageManager = core.getPageManager();
    this.attachmentManager = core.getAttachmentManager();

    this.documentService = core.getStoreService();
    this.xhtmlContent = core.getXhtmlContentService();

    this.spaceManager = core.getSpaceManager();
    this.spaceAdminCenter = core.getSpaceAdminCenter();

    this.queryHelper = queryHelper;

    this.accessControlService = accessControlService;
  }

  /**
   * Creates or updates document representations from the patch specified.
   *
   * @param request                      the request resource to access the
   *                                     uri information.
   * @param headers                      the header information used (e.g. for
   *                                     determining the media type).
   * @param spaceKeys                    a comma separated list of space keys.
   * @param where                        the condition the documents to patch
   *                                     have to match.
   * @param idList                       a list of ids to search for in the
   *                                     documents. That list is a comma
   *                                     separated list of ids.
   * @param comment                      optional change comment to store with
   *                                     the page.
   * @param documentInputModelPatch      the patch to apply to the document
   *                                     representation.
   * @return the response.
   */
  @POST
  @ReadOnlyAccessAllowed
  @Consumes({"text/x-java-properties", MediaType.APPLICATION_JSON, "application/xml"})
  @Produces({MediaType.APPLICATION_JSON, "application/xml"})
  @Path("/document")
  @ExperimentalApi
  public Response postDocuments(@Context final Request request,
                                @Context final HttpHeaders headers,
                                @QueryParam("from") final String spaceKeys,
                                @QueryParam("where") final String where,
                                @QueryParam("id-list") final String idList,
                                @QueryParam("comment") final String comment,
                                final DocumentInputModel documentInputModelPatch) {
    // perform the actual access check
    accessControlService.checkAccess();

    // Here a missing patch is allowed. Its properties are only checked when it is present, and
    // validate decides whether null is acceptable.
    if (LoggingUtils.containsIllegalLogCharacters(spaceKeys, where, idList)
            || LoggingUtils.containsIllegalLogCharactersLenient(comment)
            || (null != documentInputModelPatch
            && LoggingUtils.containsIllegalLogCharactersKeyValueLenient(documentInputModelPatch.getPropertiesMap()))) {
      return addonDescriptor.respondWithBadRequest(request, "Illegal characters in input.");
    }

    // Validation runs after the character check, so the report text returned to the client only
    // holds input that passed it.
    final DocumentInputModel.ValidationReport validationReport = DocumentInputModel.validate(documentInputModelPatch);
    if (!validationReport.isValid()) {
      return addonDescriptor.respondWithBadRequest(request, validationReport.toString());
    }

    final ProjectdocDocumentResourceProcessor processor =
            createProcessor(request, headers);
    // No navigation mode is accepted on this endpoint, so the response config is always built from
    // null.
    final String navigation = null;
    final ResponseConfig responseConfig = ResponseConfig.Builder.fromString(navigation);
    // Every patch creates a new page version carrying the optional comment.
    final boolean createNewVersion = true;
    final PageManipulator.Metadata metadata = new PageManipulator.Metadata(
            createNewVersion,
            comment);

    // The patch may touch several documents: those in the given spaces that match the where
    // condition or the id list.
    return processor.patchDocuments(request, headers,
            spaceKeys, where, idList,
            responseConfig,
            metadata, documentInputModelPatch);
  }

  /**
   * Creates or updates a document representation from the patch specified.
   *
   * @param request               the request resource to access the uri
   *                              information.
   * @param headers               the header information used (e.g. for
   *                              determining the media type).
   * @param contentId             the id of the content page to find the
   *                              document for.
   * @param expand                defines subcollections to expand within the
   *                              element the information is requested for.
   *                              Multiple attributes are provided by a comma
   *                              separated list.
   * @param resourceMode          the attribute that indicates how the resource
   *                              should be constructed.
   * @param comment               optional change comment to store with the
   *                              page.
   * @param navigationMode        provides information on how much of the
   *                              navigation of the body to provide with the
   *                              response.
   * @param documentInputModelPatch the patch to apply to the document
   *                              representation.
   * @return the response.
   */
  @POST
  @Consumes({MediaType.APPLICATION_JSON, "application/xml"})
  @Produces({MediaType.APPLICATION_JSON, "application/xml"})
  @Path("/document/{id}")
  @ReadOnlyAccessAllowed
  @ExperimentalApi
  public Response postDocument(@Context final Request request,
                               @Context final HttpHeaders headers,
                               @PathParam("id") final Long contentId,
                               @QueryParam("expand") final String expand,
                               @QueryParam("resource-mode") final String
                                       resourceMode,
                               @QueryParam("comment") final String comment,
                               @QueryParam("navigation")
                               final String navigationMode,
                               final DocumentInputModel documentInputModelPatch) {
    // perform the actual access check
    accessControlService.checkAccess();

    // Unlike the bulk endpoint, a missing patch is refused before anything reads its properties
    // map.
    if (null == documentInputModelPatch) {
      return addonDescriptor.respondWithBadRequest(request, "Missing document.");
    }

    // The comment and property values use the lenient check because they hold free text. Names and
    // modes use the strict check.
    if (LoggingUtils.containsIllegalLogCharacters(expand, resourceMode, navigationMode)
            || LoggingUtils.containsIllegalLogCharactersLenient(comment)
            || LoggingUtils.containsIllegalLogCharactersKeyValueLenient(documentInputModelPatch.getPropertiesMap())) {
      return addonDescriptor.respondWithBadRequest(request, "Illegal characters in input.");
    }

    final DocumentInputModel.ValidationReport validationReport = DocumentInputModel.validate(documentInputModelPatch);
    if (!validationReport.isValid()) {
      return addonDescriptor.respondWithBadRequest(request, validationReport.toString());
    }

    final ProjectdocDocumentResourceProcessor processor =
            createProcessor(request, headers);
    // Only this endpoint takes a caller-supplied navigation mode for the response.
    final ResponseConfig responseConfig = ResponseConfig.Builder.fromString(navigationMode);
    final boolean createNewVersion = true;
    final PageManipulator.Metadata metadata = new PageManipulator.Metadata(
            createNewVersion,
            comment);

    return processor.patchDocument(request, headers, contentId, expand,
            resourceMode,
            responseConfig, metadata, documentInputModelPatch);
  }


  /**
   * Assigns the value of a document property.
   *
   * @param request       the request resource to access the uri information.
   * @param headers       the header information used (e.g. for determining the
   *                      media type).
   * @param contentId     the id of the content page to find the document for.
   * @param propertyName  the name of the property to assign.
   * @param comment       optional change comment to store with the page.
   * @param propertyPatch details of the property value.
   * @return the response.
   */
  @POST
  @Path("/document/{id}/property/{name}")
  @ReadOnlyAccessAllowed
  @Consumes({MediaType.APPLICATION_JSON, "application/xml"})
  @ExperimentalApi
  public Response postProperty(@Context final Request request,
                               @Context final HttpHeaders headers,
                               @PathParam("id") final Long contentId,
                               @PathParam("name") final String propertyName,
                               @QueryParam("comment") final String comment,
                               final PropertyInputModel propertyPatch) {
    // perform the actual access check
    accessControlService.checkAccess();

    // The property patch is checked by a helper on ProjectdocDocumentResource. Unlike the section
    // endpoint, a missing patch is not refused here.
    if (LoggingUtils.containsIllegalLogCharacters(propertyName)
            || LoggingUtils.containsIllegalLogCharactersLenient(comment)
            || ProjectdocDocumentResource.containsIllegalLogCharacters(propertyPatch)) {
      return addonDescriptor.respondWithBadRequest(request, "Illegal characters in input.");
    }

    final ProjectdocDocumentResourceProcessor processor = createProcessor(request, headers);

    // No navigation mode is accepted here, so the response config is built from null.
    final String navigation = null;
    final ResponseConfig responseConfig = ResponseConfig.Builder.fromString(navigation);

    final boolean createNewVersion = true;
    final PageManipulator.Metadata metadata = new PageManipulator.Metadata(createNewVersion, comment);
    return processor.patchProperty(request, contentId, propertyName,
            responseConfig,
            metadata,
            propertyPatch);
  }

  /**
   * Assigns the value of a document section.
   *
   * @param request      the request resource to access the uri information.
   * @param headers      the header information used (e.g. for determining the
   *                     media type).
   * @param contentId    the id of the content page to find the document for.
   * @param sectionName    the name of the section to patch.
   * @param comment      optional change comment to store with the page.
   * @param sectionPatch the section to patch.
   * @return the response.
   */
  @POST
  @Path("/document/{id}/section/{name}")
  @ReadOnlyAccessAllowed
  @Consumes({MediaType.APPLICATION_JSON, "application/xml"})
  @ExperimentalApi
  public Response postSection(@Context final Request request,
                              @Context final HttpHeaders headers,
                              @PathParam("id") final Long contentId,
                              @PathParam("name") final String sectionName,
                              @QueryParam("comment") final String comment,
                              final SectionInputModel sectionPatch) {
    // perform the actual access check
    accessControlService.checkAccess();

    // A section patch is required because its title is read in the character check below.
    if (null == sectionPatch) {
      return addonDescriptor.respondWithBadRequest(request, "Section as input required.");
    }

    // The section title is free text, so it gets the lenient check. The section name gets the
    // strict one.
    if (LoggingUtils.containsIllegalLogCharacters(sectionName)
            || LoggingUtils.containsIllegalLogCharactersLenient(comment)
            || LoggingUtils.containsIllegalLogCharactersLenient(sectionPatch.getTitle())) {
      return addonDescriptor.respondWithBadRequest(request, "Illegal characters in input.");
    }

    final ProjectdocDocumentResourceProcessor processor = createProcessor(request, headers);

    final String navigation = null;
    final ResponseConfig responseConfig = ResponseConfig.Builder.fromString(navigation);

    final boolean createNewVersion = true;
    final PageManipulator.Metadata metadata = new PageManipulator.Metadata(createNewVersion, comment);
    return processor.patchSection(request, contentId, sectionName,
            responseConfig,
            metadata,
            sectionPatch);
  }

  /**
   * A new processor is created for each request, tied to the injected URI info and to this
   * request's headers for media type handling.
   */
  private ProjectdocDocumentResourceProcessor createProcessor(
          @Context final Request request, @Context final HttpHeaders headers) {
    final HttpHeaderHelper headersHelper = new HttpHeaderHelper(
            addonDescriptor, request, headers);
    return ProjectdocDocumentResourceProcessor.create(uriInfo,
            addonDescriptor,
            core,
            headersHelper, queryHelper);
  }
}
