/*
 * Exposes REST endpoints under /document for creating, querying, bulk-patching, reading, patching
 * and trashing projectdoc documents, and for reading, adding, patching and removing single
 * properties and sections of one document. Endpoints that take string input reject illegal
 * characters with 400 before any work, using strict checks for identifiers and query expressions
 * and lenient ones for free text. Every write endpoint calls accessControlService.checkAccess() as
 * its first step; the read endpoints do not. Reads build their models and a ResponseCreator in
 * place. Writes hand off to a ProjectdocDocumentResourceProcessor built per call by
 * createProcessor, together with PageManipulator.Metadata that always asks for a new page version
 * and carries the caller's comment.
 */
package de.cytetix.projectdoc.extension.webapi.rest;

import com.atlassian.annotations.ExperimentalApi;
import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.DefaultDeleteContext;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyNameFilter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.access.AccessControlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nUserBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.Section;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.SectionLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.adjust.PropertyAdjustmentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.IdentifiedContent;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.webapi.rest.docs.ContentAttachedPropertiesDocument;
import de.cytetix.projectdoc.extension.webapi.rest.docs.CreateDocumentService;
import de.cytetix.projectdoc.extension.webapi.rest.docs.DocumentHelper;
import de.cytetix.projectdoc.extension.webapi.rest.docs.DocumentProcessor;
import de.cytetix.projectdoc.extension.webapi.rest.docs.QueryHelper;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentsModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.PropertyInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.PropertyModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SectionInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SectionModel;
import de.cytetix.projectdoc.extension.webapi.rest.response.CsvResponseCreator;
import de.cytetix.projectdoc.extension.webapi.rest.response.DefaultResponseCreator;
import de.cytetix.projectdoc.extension.webapi.rest.response.ResponseConfig;
import de.cytetix.projectdoc.extension.webapi.rest.response.ResponseCreator;
import de.cytetix.projectdoc.extension.webapi.rest.response.ResponseException;
import de.cytetix.projectdoc.extension.webapi.rest.types.ContentType;
import de.cytetix.projectdoc.extension.webapi.rest.types.HttpHeaderHelper;
import de.cytetix.projectdoc.extension.webapi.rest.types.PATCH;
import de.cytetix.projectdoc.extension.webapi.rest.types.ResourceMode;
import de.cytetix.projectdoc.extension.webapi.rest.types.RevisionTagUtils;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The resource to access projectdoc documents via REST.
 */
@Path("/document")
@PublicApi
public class ProjectdocDocumentResource
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectdocDocumentResource.class);

  /**
   * Injected by the JAX-RS runtime for the current request. It is passed to every response
   * creator, helper and processor built here, which use it to form links in responses.
   */
  @Context
  private UriInfo uriInfo;

  /**
   * Builds the error responses (400, 404, 500) returned throughout, and is passed on to helpers,
   * processors and ResponseException.createResponse so they can answer in the same way.
   */
  private final AddonDescriptor addonDescriptor;

  /**
   * Service bundle from which the constructor pulls most of the other collaborators. It is also
   * handed whole to DocumentHelper, DocumentProcessor and the processor factory.
   */
  private final CoreMacroServices core;
  /**
   * Taken from core once in the constructor. The endpoints use it for view and write permission
   * checks and for creating I18N beans.
   */
  private final ProjectdocUser user;
  private final I18nService i18nService;
  private final PageManager pageManager;
  private final AttachmentManager attachmentManager;
  private final LabelManager labelManager;
  private final ProjectdocDocumentService documentService;

  /**
   * This field and the two below are used only by getSection, to build the property fetcher and
   * the section renderer.
   */
  private final XhtmlContentHandler xhtmlContent;
  private final SpaceManager spaceManager;
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Passed unchanged to every helper and processor that runs document queries or builds document
   * responses.
   */
  private final QueryHelper queryHelper;

  /**
   * Used only by the create path, where it goes into CreateDocumentHelper.
   */
  private final CreateDocumentService createDocumentService;
  /**
   * Every write endpoint calls checkAccess() on it before touching input. The call is made for its
   * effect alone; no result is inspected here.
   */
  private final AccessControlService accessControlService;

  private final PropertyAdjustmentService propertyAdjustmentService;

  // ****************************** Initializer *******************************

  public ProjectdocDocumentResource(
      final AddonDescriptor addonDescriptor, final CoreMacroServices core,
      final LabelManager labelManager, final QueryHelper queryHelper,
      final CreateDocumentService createDocumentService,
      final AccessControlService accessControlService)
  {
    this.addonDescriptor = addonDescriptor;

    // Most collaborators are read from core rather than injected one by one. Only labelManager,
    // queryHelper, createDocumentService and accessControlService arrive as their own constructor
    // arguments.
    this.core = core;
    this.user = core.getUser();
    this.i18nService = core.getI18nService();
    this.pageManager = core.getPageManager();
    this.attachmentManager = core.getAttachmentManager();
    this.labelManager = labelManager;
    this.documentService = core.getStoreService();

    this.xhtmlContent = core.getXhtmlContentService();
    this.spaceManager = core.getSpaceManager();
    this.spaceAdminCenter = core.getSpaceAdminCenter();

    this.queryHelper = queryHelper;

    this.createDocumentService = createDocumentService;
    this.accessControlService = accessControlService;

    this.propertyAdjustmentService = core.getPropertyAdjustmentService();
  }

  // ********************************* Methods ********************************

  @POST
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @ReadOnlyAccessAllowed
  @ExperimentalApi
  public Response createDocument(@Context final Request request,
      @Context final HttpHeaders headers,
      @QueryParam("space-key") final String spaceKey,
      @QueryParam("doctype") final String doctype,
      @QueryParam("name") final String name,
      @QueryParam("short-description") final String shortDescription,
      @QueryParam("location") final String location,
      @QueryParam("expand") final String expand,
      @QueryParam("resource-mode") final String resourceMode,
      @QueryParam("navigation") final String navigation,
      @Nullable final DocumentInputModel document)
  {
    // Runs before any input is inspected, so the access check applies even to requests that would
    // later fail validation.
    accessControlService.checkAccess();

    // Identifier-like parameters get the strict check, the short description the lenient one, and
    // the body's property map a key/value lenient check. The body is optional (@Nullable), so its
    // map is checked only when a body was sent.
    if (LoggingUtils.containsIllegalLogCharacters(spaceKey, doctype, name,
        location, expand, resourceMode, navigation)
        || LoggingUtils
            .containsIllegalLogCharactersLenient(shortDescription)
        || (null != document && LoggingUtils
            .containsIllegalLogCharactersKeyValueLenient(document
                .getPropertiesMap())))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    // The guard keeps the message from being formatted when debug logging is off.
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Creating document with parent {}.{} ...", spaceKey, location);
    }

    // A new helper is built for each call around the per-request uriInfo. It does all parsing,
    // creation and response building for the new document.
    final CreateDocumentHelper helper =
        CreateDocumentHelper.create(uriInfo, addonDescriptor, core,
            queryHelper, createDocumentService);
    return helper.createDocument(request, headers, doctype, name,
        shortDescription, spaceKey, location, expand, resourceMode, navigation,
        document);
  }

  @GET
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML,
      MediaType.TEXT_PLAIN, "text/csv", "application/vnd.ms-excel" })
  @ExperimentalApi
  public Response getDocuments(@Context final Request request,
      @Context final HttpHeaders headers,
      @QueryParam("select") final String select,
      @QueryParam("from") final String from,
      @QueryParam("where") final String where,
      @QueryParam("sort-by") final String sortBy,
      @QueryParam("max-hit-count") final Integer maxHitCount,
      @QueryParam("expand") final String expand,
      @QueryParam("property-filter") final String propertyFilter,
      @QueryParam("start-index") final Integer startIndex,
      @QueryParam("max-result") final Integer maxResult,
      @QueryParam("id-list") final String idList,
      @QueryParam("resource-mode") final String resourceMode)
  {
    // Only the string parameters are screened; maxHitCount, startIndex and maxResult arrive
    // already parsed as Integer and may be null when absent.
    if (LoggingUtils.containsIllegalLogCharacters(select, from, where, sortBy,
        expand, propertyFilter, idList, resourceMode))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }
    
    if (LOG.isDebugEnabled())
    {
      logQueryRequest(select, from, where, sortBy, maxHitCount, expand,
          startIndex, maxResult, idList);
    }

    // Returns a CSV configuration when the Accept header asks for CSV and null otherwise. The
    // null/non-null result is what later selects the CSV or the default response creator.
    final CsvResponseCreator.CsvConfig csvSeparator =
        ContentType.isCsvRequested(headers);
    // CSV output needs an explicit column list, so a CSV request with a blank or missing select is
    // refused with 400. JSON and XML requests may omit select.
    if (null != csvSeparator && StringUtils.isBlank(select))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Please provide a list of property name to select from.");
    }
    
    // This endpoint takes no navigation parameter, so the response configuration is always built
    // from null.
    final String navigation = null;
    final ResponseConfig responseConfig =
        ResponseConfig.Builder.fromString(navigation);
    // The CSV creator also receives the select string, which it uses for its column list; the
    // default creator does not need it.
    final ResponseCreator responseCreator =
        csvSeparator != null ? new CsvResponseCreator(uriInfo, request,
            responseConfig, select, csvSeparator)
            : new DefaultResponseCreator(uriInfo, request, responseConfig);
    // Built from the raw property-filter parameter, which may be null when the caller gave none.
    final PropertyNameFilter propertyNameFilter =
        new PropertyNameFilter(propertyFilter);

    return fetchDocuments(request, responseCreator, select, from, where,
        sortBy, expand, propertyNameFilter, maxHitCount, startIndex, maxResult,
        idList, resourceMode);
  }

  /**
   * Shared by getDocuments only. It runs the query through a fresh DocumentProcessor and turns
   * failures into responses: ResponseException keeps its own status, and anything else becomes
   * 500.
   */
  private Response fetchDocuments(final Request request,
      final ResponseCreator responseCreator, final String select,
      final String from, final String where, final String sortBy,
      final String expandString, final PropertyNameFilter propertyNameFilter,
      final Integer maxHitCount, final Integer startIndex,
      final Integer maxResult, final String idsAsString,
      final String resourceMode)
  {
    final DocumentProcessor processor =
        DocumentProcessor.create(core, queryHelper);

    try
    {
      // The page size passed on is the smaller of the configured result page size and max-result,
      // which defaults to 10. Example with a configured size of 50: max-result absent gives
      // min(50, 10) = 10, max-result 200 gives 50, max-result 30 gives 30.
      final DocumentsModel documentsModel =
          processor.fetchDocumentsModel(responseCreator, select, from, where,
              sortBy, expandString, propertyNameFilter, maxHitCount,
              startIndex, Math.min(core.getConfigurationService()
                  .getQueryConfiguration().getResultPageSize(), maxResult != null ? maxResult
                  : 10), idsAsString, resourceMode);

      // The creator chosen by getDocuments decides the output format, so CSV and JSON/XML share
      // this one path.
      return responseCreator.createResponse(documentsModel);
    }
    catch (final ResponseException e)
    {
      // A ResponseException carries the status it wants, so the exception builds the response
      // itself instead of a generic 500.
      LOG.warn("Response problem: {}", e.getMessage());
      return e.createResponse(request, addonDescriptor);
    }
    catch (final Exception e)
    {
      // Any other failure is logged with its message only and returned as a 500 whose body is the
      // same message.
      LOG.warn("Exception: {}", e.getMessage());
      return addonDescriptor.respondWithInternalError(request, e.getMessage());
    }
  }

  /**
   * Called only under a debug guard. It lists each query parameter on its own indented line and
   * skips blank strings and null numbers. Example: select "name" and max-hit-count 5, all else
   * absent, gives "Accessing projectdoc documents:\n  select=name\n  max-hit-count=5". Property
   * filter and resource mode are never logged.
   */
  private static void logQueryRequest(final String select, final String from,
      final String where, final String sortBy, final Integer maxHitCount,
      final String expand, final Integer startIndex, final Integer maxResult,
      final String idsAsString)
  {
    // 128 is only the initial capacity; the builder grows as needed for long where clauses.
    final StringBuilder buffer = new StringBuilder(128);
    buffer.append("Accessing projectdoc documents:");
    if (StringUtils.isNotBlank(select))
    {
      buffer.append("\n  select=").append(select);
    }
    if (StringUtils.isNotBlank(from))
    {
      buffer.append("\n  from=").append(from);
    }
    if (StringUtils.isNotBlank(where))
    {
      buffer.append("\n  where=").append(where);
    }
    if (StringUtils.isNotBlank(sortBy))
    {
      buffer.append("\n  sort-by=").append(sortBy);
    }
    if (StringUtils.isNotBlank(idsAsString))
    {
      buffer.append("\n  id-list=").append(idsAsString);
    }
    if (maxHitCount != null)
    {
      buffer.append("\n  max-hit-count=").append(maxHitCount);
    }
    if (startIndex != null)
    {
      buffer.append("\n  start-index=").append(startIndex);
    }
    if (maxResult != null)
    {
      buffer.append("\n  max-result=").append(maxResult);
    }
    if (StringUtils.isNotBlank(expand))
    {
      buffer.append("\n  expand=").append(expand);
    }
    LOG.debug(buffer.toString());
  }

  /**
   * Applies one patch body to every document chosen by from, where or id-list. Unlike
   * patchDocument, it sets no document id and accepts no expand, resource mode or navigation.
   */
  @PATCH
  @ReadOnlyAccessAllowed
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @ExperimentalApi
  public Response patchDocuments(@Context final Request request,
      @Context final HttpHeaders headers, @QueryParam("from") final String from,
      @QueryParam("where") final String where,
      @QueryParam("id-list") final String idList,
      @QueryParam("comment") final String comment,
      final DocumentInputModel document)
  {
    accessControlService.checkAccess();

    // from, where and id-list are query expressions and get the strict check; the comment is free
    // text and gets the lenient one.
    if (LoggingUtils.containsIllegalLogCharacters(from, where, idList)
        || LoggingUtils.containsIllegalLogCharactersLenient(comment)
        || (null != document && LoggingUtils
            .containsIllegalLogCharactersKeyValueLenient(document
                .getPropertiesMap())))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    try
    {
      // Structural validation of the body happens here, before a processor is built, so an invalid
      // body never reaches the documents.
      final DocumentInputModel.ValidationReport report =
          DocumentInputModel.validate(document);
      if (!report.isValid())
      {
        return addonDescriptor.respondWithBadRequest(request,
            report.toString());
      }

      // Created inside the try block, so a ResponseException thrown while creating the processor
      // or while patching is turned into a response by the catch below.
      final ProjectdocDocumentResourceProcessor processor =
          createProcessor(request, headers);

      // Every bulk patch creates a new page version; the comment becomes the version comment.
      final boolean createNewVersion = true;
      final PageManipulator.Metadata metadata =
          new PageManipulator.Metadata(createNewVersion, comment);
      final String navigation = null;
      final ResponseConfig responseConfig =
          ResponseConfig.Builder.fromString(navigation);

      return processor.patchDocuments(request, headers, from, where, idList,
          responseConfig, metadata, document);
    }
    catch (final ResponseException e)
    {
      return e.createResponse(request, addonDescriptor);
    }
  }

  @GET
  @Path("/{id}")
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML,
      "text/x-java-properties" })
  @ExperimentalApi
  public Response getDocument(@Context final Request request,
      @Context final HttpHeaders headers, @PathParam("id") final Long id,
      @QueryParam("expand") final String expand,
      @QueryParam("property-filter") final String propertyFilter,
      @QueryParam("resource-mode") final String resourceMode,
      @QueryParam("navigation") final String navigation)
  {
    // The path id is a Long and is not screened; only the string query parameters are.
    if (LoggingUtils.containsIllegalLogCharacters(expand, propertyFilter,
        resourceMode, navigation))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    // A fresh helper is built for each call; it loads the document, checks access and conditional
    // headers, and renders the result.
    final GetDocumentHelper helper =
        GetDocumentHelper.create(uriInfo, addonDescriptor, core, queryHelper);
    return helper.getDocument(request, headers, id, expand, propertyFilter,
        resourceMode, 0, navigation);
  }

  @DELETE
  @ReadOnlyAccessAllowed
  @Path("/{id}")
  @ExperimentalApi
  public Response deleteDocument(@Context final Request request,
      @Context final HttpHeaders headers,
      @PathParam("id") final Long id)
  {
    accessControlService.checkAccess();

    // An unknown id leaves page null, which skips all checks and falls through to 204. A DELETE of
    // a missing document therefore reports success.
    final Page page = pageManager.getPage(id);
    if (page != null)
    {
      // A caller who may not write the page gets 404, not 403.
      if (!user.hasPermissionsToWrite(page))
      {
        return addonDescriptor.respondWithNotFound(request);
      }

      final HttpHeaderHelper headersHelper =
          new HttpHeaderHelper(addonDescriptor, request, headers);
      // Preconditions are evaluated only when the request carries conditional headers. A non-null
      // response means the precondition failed; it is returned as is and the page stays untouched.
      if (headersHelper.isConditionalRequest())
      {
        final Response response = headersHelper.evaluatePrecondition(page);
        if (response != null)
        {
          return response;
        }
      }

      // The page is moved to the trash with the default delete context rather than purged.
      pageManager.trashPage(page, DefaultDeleteContext.DEFAULT);
    }

    // Both a trashed page and an unknown id end here with an empty 204.
    return Response.status(Response.Status.NO_CONTENT).build();
  }

  @PATCH
  @Path("/{id}")
  @ReadOnlyAccessAllowed
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @ExperimentalApi
  public Response patchDocument(@Context final Request request,
      @Context final HttpHeaders headers, @PathParam("id") final Long id,
      @QueryParam("expand") final String expand,
      @QueryParam("resource-mode") final String resourceMode,
      @QueryParam("comment") final String comment,
      @QueryParam("navigation") final String navigation,
      final DocumentInputModel document)
  {
    accessControlService.checkAccess();

    // Same screening as the bulk patch, but applied to this endpoint's expand, resource-mode and
    // navigation parameters.
    if (LoggingUtils.containsIllegalLogCharacters(expand, resourceMode,
        navigation)
        || LoggingUtils.containsIllegalLogCharactersLenient(comment)
        || (null != document && LoggingUtils
            .containsIllegalLogCharactersKeyValueLenient(document
                .getPropertiesMap())))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    // Validation sees the body as sent, before the path id is set on it.
    final DocumentInputModel.ValidationReport report =
        DocumentInputModel.validate(document);
    if (!report.isValid())
    {
      return addonDescriptor.respondWithBadRequest(request, report.toString());
    }

    // The id from the path overwrites any id in the body, so the URL always picks the document to
    // patch.
    document.setId(id);

    final ProjectdocDocumentResourceProcessor processor =
        createProcessor(request, headers);

    // Unlike the bulk patch, the caller may choose navigation here.
    final ResponseConfig responseConfig =
        ResponseConfig.Builder.fromString(navigation);

    final boolean createNewVersion = true;
    final PageManipulator.Metadata metadata =
        new PageManipulator.Metadata(createNewVersion, comment);

    // Shares processor.patch with the properties-format endpoint below; only the accepted media
    // type differs.
    return processor.patch(request, headers, expand, resourceMode,
        responseConfig, metadata, document);
  }

  /**
   * Same flow as patchDocument, but for bodies sent as text/x-java-properties. The body still
   * arrives as a DocumentInputModel, read by whatever message body reader handles that media type.
   */
  @PATCH
  @Path("/{id}")
  @ReadOnlyAccessAllowed
  @Consumes("text/x-java-properties")
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML,
      "text/x-java-properties" })
  @ExperimentalApi
  public Response patchDocumentAsProperties(@Context final Request request,
      @Context final HttpHeaders headers, @PathParam("id") final Long id,
      @QueryParam("expand") final String expand,
      @QueryParam("resource-mode") final String resourceMode,
      @QueryParam("comment") final String comment,
      @QueryParam("navigation") final String navigation,
      final DocumentInputModel document)
  {
    accessControlService.checkAccess();

    if (LoggingUtils.containsIllegalLogCharacters(expand, resourceMode,
        navigation)
        || LoggingUtils.containsIllegalLogCharactersLenient(comment)
        || (null != document && LoggingUtils
            .containsIllegalLogCharactersKeyValueLenient(document
                .getPropertiesMap())))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    final DocumentInputModel.ValidationReport report =
        DocumentInputModel.validate(document);
    if (!report.isValid())
    {
      return addonDescriptor.respondWithBadRequest(request, report.toString());
    }

    // As in patchDocument, the path id wins over any id in the body.
    document.setId(id);

    final ProjectdocDocumentResourceProcessor processor =
        createProcessor(request, headers);

    final ResponseConfig responseConfig =
        ResponseConfig.Builder.fromString(navigation);

    final boolean createNewVersion = true;
    final PageManipulator.Metadata metadata =
        new PageManipulator.Metadata(createNewVersion, comment);

    return processor.patch(request, headers, expand, resourceMode,
        responseConfig, metadata, document);
  }

  @GET
  @Path("/{id}/property/{name}")
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @ExperimentalApi
  public Response getProperty(@Context final Request request,
      @Context final HttpHeaders headers, @PathParam("id") final Long id,
      @PathParam("name") final String name,
      @QueryParam("resource-mode") final String resourceMode)
  {
    // The property name from the path is screened strictly, like the resource mode.
    if (LoggingUtils.containsIllegalLogCharacters(name, resourceMode))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Accessing projectdoc property {} from document with ID {}.",
          name, id);
    }

    // fetchDocument returns null for an unknown id, and the next check turns that into 404.
    final DocumentHelper documentHelper = DocumentHelper.create(core);
    final PropertiesDocument propertiesDocument = documentHelper.fetchDocument(
        id);

    // A missing document and one the user may not view both answer 404.
    if (propertiesDocument == null
        || !user.hasPermissionsToView(propertiesDocument.getPage()))
    {
      return addonDescriptor.respondWithNotFound(request);
    }

    final HttpHeaderHelper headersHelper =
        new HttpHeaderHelper(addonDescriptor, request, headers);
    // The precondition is evaluated against the whole document, not the single property. A change
    // to any part of the document therefore counts.
    if (headersHelper.isConditionalRequest())
    {
      final Response response =
          headersHelper.evaluatePrecondition(propertiesDocument);
      if (response != null)
      {
        return response;
      }
    }

    // A null result means the document has no property of that name, which also ends in 404.
    final DocumentProperty property = propertiesDocument.getProperty(name);

    if (property != null)
    {
      // Parses the resource-mode query parameter; a null parameter is passed straight in.
      final ResourceMode mode = ResourceMode.fromString(resourceMode);

      // The I18N bean is created for the current user and used only to compute the document URL.
      final I18NBean i18n = user.createI18n();
      final String documentUrl = ContentAttachedPropertiesDocument
          .calcDocumentUrl(i18n, propertiesDocument);
      // The revision tag and last modification date put into the model come from the document, so
      // the property response carries the document's revision data.
      final String tag = RevisionTagUtils.createTag(propertiesDocument);
      final PropertyModel entity =
          PropertyModel.create(mode, propertiesDocument.getDocumentId(), tag,
              propertiesDocument.getLastModificationDate(), documentUrl,
              property);

      // The fixed navigation value "property" selects the response configuration used for
      // single-property responses.
      final String navigation = "property";
      final ResponseConfig responseConfig =
          ResponseConfig.Builder.fromString(navigation);
      final ResponseCreator responseCreator =
          new DefaultResponseCreator(uriInfo, request, responseConfig);
      return responseCreator.createResponse(entity);
    }

    return addonDescriptor.respondWithNotFound(request);
  }

  @POST
  @Path("/{id}/property/{name}")
  @ReadOnlyAccessAllowed
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @ExperimentalApi
  public Response addProperty(@Context final Request request,
      @Context final HttpHeaders headers, @PathParam("id") final Long id,
      @PathParam("name") final String name,
      @QueryParam("comment") final String comment,
      final PropertyInputModel property)
  {
    accessControlService.checkAccess();

    // The property body is checked by the null-safe helper below, so a missing body passes this
    // check.
    if (LoggingUtils.containsIllegalLogCharacters(name)
        || LoggingUtils.containsIllegalLogCharactersLenient(comment)
        || containsIllegalLogCharacters(property))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Add projectdoc property {} to document with ID {}.", name, id);
    }

    // A missing position is not checked here and goes to the processor unchanged.
    final String positionString = property.getPositionString();
    if (positionString != null)
    {
      try
      {
        // getPosition parses the string and may throw IllegalArgumentException for an unknown
        // value. Only adding positions are accepted, and an unknown value and a non-adding value
        // get the same 400.
        final PropertyLocator.Position position = property.getPosition();
        if (!position.isAdding())
        {
          return respondWithBadArgumentForPositionAddProperty(request,
              positionString);
        }
      }
      catch (final IllegalArgumentException e)
      {
        return respondWithBadArgumentForPositionAddProperty(request,
            positionString);
      }
    }

    final ProjectdocDocumentResourceProcessor processor =
        createProcessor(request, headers);

    final String navigation = null;
    final ResponseConfig responseConfig =
        ResponseConfig.Builder.fromString(navigation);

    final boolean createNewVersion = true;
    final PageManipulator.Metadata metadata =
        new PageManipulator.Metadata(createNewVersion, comment);

    // Shares applyProperty with patchProperty; the position carried in the body decides whether
    // the property is added or replaced.
    return processor.applyProperty(request, id, name, responseConfig, metadata,
        property);
  }

  /**
   * Lists the four allowed adding positions and echoes the rejected input. Example: position "foo"
   * gives a message ending in "but was 'foo'.".
   */
  private Response respondWithBadArgumentForPositionAddProperty(
      final Request request, final String positionString)
  {
    return addonDescriptor.respondWithBadRequest(
        request,
        "Position must be '" + PropertyLocator.Position.BEFORE + "', '"
            + PropertyLocator.Position.AFTER + "', '"
            + PropertyLocator.Position.FIRST + "', '"
            + PropertyLocator.Position.LAST + "', but was '"
            + positionString + "'.");
  }

  @PATCH
  @Path("/{id}/property/{name}")
  @ReadOnlyAccessAllowed
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @ExperimentalApi
  public Response patchProperty(@Context final Request request,
      @Context final HttpHeaders headers, @PathParam("id") final Long id,
      @PathParam("name") final String name,
      @QueryParam("comment") final String comment,
      final PropertyInputModel property)
  {
    accessControlService.checkAccess();

    if (LoggingUtils.containsIllegalLogCharacters(name)
        || LoggingUtils.containsIllegalLogCharactersLenient(comment)
        || containsIllegalLogCharacters(property))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Updating projectdoc property {} to from document with ID {}.",
          name, id);
    }

    // Positions are matched by exact string equality with each enum's toString, so the match is
    // case-sensitive and only six values are allowed. A missing position is allowed through;
    // adding positions such as BEFORE are refused with 400.
    final String position = property.getPositionString();
    if (position != null
        && !PropertyLocator.Position.REPLACE.toString().equals(position)
        && !PropertyLocator.Position.REPLACE_OR_ADD.toString().equals(position)
        && !PropertyLocator.Position.REPLACE_VALUES.toString().equals(position)
        && !PropertyLocator.Position.DELETE_VALUES.toString().equals(position)
        && !PropertyLocator.Position.MERGE.toString().equals(position)
        && !PropertyLocator.Position.MERGE_VALUES.toString().equals(position))
    {
      return addonDescriptor.respondWithBadRequest(
          request,
          "Position must be either '" + PropertyLocator.Position.REPLACE
              + "', '" + PropertyLocator.Position.REPLACE_OR_ADD + "', '"
              + PropertyLocator.Position.REPLACE_VALUES + "', '"
              + PropertyLocator.Position.DELETE_VALUES + "', '"
              + PropertyLocator.Position.MERGE + "', or '"
              + PropertyLocator.Position.MERGE_VALUES + "'.");
    }

    final ProjectdocDocumentResourceProcessor processor =
        createProcessor(request, headers);

    final String navigation = null;
    final ResponseConfig responseConfig =
        ResponseConfig.Builder.fromString(navigation);

    final boolean createNewVersion = true;
    final PageManipulator.Metadata metadata =
        new PageManipulator.Metadata(createNewVersion, comment);

    // The same processor call as addProperty. The position check above is what separates an update
    // from an insert.
    return processor.applyProperty(request, id, name, responseConfig, metadata,
        property);
  }

  /**
   * Package-visible so other code can screen a property body the same way. A null property returns
   * false. Name, controls and position get the strict check, and the value gets the lenient one.
   */
  static boolean containsIllegalLogCharacters(final PropertyInputModel property)
  {
    return null != property
        && (LoggingUtils.containsIllegalLogCharacters(property.getName(),
            property.getControls(), property.getPositionString()) || LoggingUtils
            .containsIllegalLogCharactersLenient(property.getValue()));
  }

  @DELETE
  @Path("/{id}/property/{name}")
  @ExperimentalApi
  public Response removeProperty(@Context final Request request,
      @Context final HttpHeaders headers, @PathParam("id") final Long id,
      @PathParam("name") final String name,
      @QueryParam("comment") final String comment)
  {
    // Here the page lookup and write check come before character screening, so an unknown id or
    // missing write access answers 404 even when the name holds illegal characters.
    accessControlService.checkAccess();

    final Page page = pageManager.getPage(id);
    // Unlike deleteDocument, an unknown page answers 404 rather than 204.
    if (page == null)
    {
      return addonDescriptor.respondWithNotFound(request);
    }

    if (!user.hasPermissionsToWrite(page))
    {
      return addonDescriptor.respondWithNotFound(request);
    }

    if (LoggingUtils.containsIllegalLogCharacters(name)
        || LoggingUtils.containsIllegalLogCharactersLenient(comment))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Deleting projectdoc property {} from document with ID {}.",
          name, id);
    }

    // manipulate page
    final boolean createNewVersion = true;
    final PageManipulator.Metadata metadata =
        new PageManipulator.Metadata(createNewVersion, comment);
    // The manipulator is created from the loaded page and carries the new-version metadata, so the
    // deletion is recorded as a new version with the caller's comment.
    final PageManipulator manipulator = PageManipulator.from(page, metadata);
    manipulator.deleteProperty(name);

    // The processor is built only after the page was changed in the manipulator, whose contents it
    // stores.
    final ProjectdocDocumentResourceProcessor processor =
        createProcessor(request, headers);

    final String navigation = null;
    final ResponseConfig responseConfig =
        ResponseConfig.Builder.fromString(navigation);

    // response
    return processor.storePageWithUpdatedProperty(request, manipulator,
        responseConfig).build();
  }

  @GET
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Path("/{id}/section/{name}")
  @ExperimentalApi
  public Response getSection(@Context final Request request,
      @Context final HttpHeaders headers, @PathParam("id") final Long id,
      @PathParam("name") final String name,
      @QueryParam("resource-mode") final String resourceMode)
  {
    // The section name is screened strictly, like the property name in getProperty.
    if (LoggingUtils.containsIllegalLogCharacters(name, resourceMode))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Accessing projectdoc section {} from document with title/ID {}.",
          name, id);
    }

    final DocumentHelper documentHelper = DocumentHelper.create(core);
    final PropertiesDocument propertiesDocument = documentHelper.fetchDocument(
        id);

    // A missing document and one the user may not view both answer 404.
    if (propertiesDocument == null
        || !user.hasPermissionsToView(propertiesDocument.getPage()))
    {
      return addonDescriptor.respondWithNotFound(request);
    }

    final HttpHeaderHelper headersHelper =
        new HttpHeaderHelper(addonDescriptor, request, headers);
    if (headersHelper.isConditionalRequest())
    {
      // As in getProperty, the precondition is evaluated against the whole document.
      final Response response =
          headersHelper.evaluatePrecondition(propertiesDocument);
      if (response != null)
      {
        return response;
      }
    }

    // Built as an I18nUserBean around the user, unlike getProperty, which calls user.createI18n().
    // This bean serves both the property fetcher and the URL calculation.
    final I18NBean i18n = new I18nUserBean(user);

    // A new fetcher is built for each request; it resolves the named section from the document's
    // rendered content.
    final StatefulDocumentPropertyFetcher propertyFetcher =
        new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContent, i18n);

    // One conversion context is created and shared by the fetch and the renderer, so the section
    // is found and rendered in the same context.
    final ConversionContext conversionContext =
        propertiesDocument.createContext();

    // A null result means no section with that name exists, which ends in 404.
    final IdentifiedContent content = propertyFetcher.fetchSection(
        conversionContext, propertiesDocument, name);

    if (content != null)
    {
      final ResourceMode mode = ResourceMode.fromString(resourceMode);
      final String documentUrl = ContentAttachedPropertiesDocument
          .calcDocumentUrl(i18n, propertiesDocument);
      final String tag = RevisionTagUtils.createTag(propertiesDocument);

      // The model takes the path id rather than propertiesDocument.getDocumentId(), and rendering
      // is deferred to the renderer built with the requested resource mode.
      final SectionModel entity =
          SectionModel.create(id, tag,
              propertiesDocument.getLastModificationDate(), documentUrl,
              new SectionModel.Renderer(xhtmlContent, conversionContext, mode),
              content);

      // The fixed navigation value "section" selects the response configuration for single-section
      // responses.
      final String navigation = "section";
      final ResponseConfig responseConfig =
          ResponseConfig.Builder.fromString(navigation);
      final ResponseCreator responseCreator =
          new DefaultResponseCreator(uriInfo, request, responseConfig);
      return responseCreator.createResponse(entity);
    }

    return addonDescriptor.respondWithNotFound(request);
  }

  @DELETE
  @Path("/{id}/section/{name}")
  @ExperimentalApi
  public Response removeSection(@Context final Request request,
      @Context final HttpHeaders headers, @PathParam("id") final Long id,
      @PathParam("name") final String name,
      @QueryParam("comment") final String comment)
  {
    accessControlService.checkAccess();

    // An unknown page answers 404 here, unlike deleteDocument.
    final Page page = pageManager.getPage(id);
    if (page == null)
    {
      return addonDescriptor.respondWithNotFound(request);
    }

    if (!user.hasPermissionsToWrite(page))
    {
      return addonDescriptor.respondWithNotFound(request);
    }

    if (LoggingUtils.containsIllegalLogCharacters(name)
        || LoggingUtils.containsIllegalLogCharactersLenient(comment))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Delete projectdoc section {} from document with title/ID {}.",
          name, id);
    }

    // manipulate page
    final boolean createNewVersion = true;
    final PageManipulator.Metadata metadata =
        new PageManipulator.Metadata(createNewVersion, comment);
    // The manipulator carries the new-version metadata; nothing is stored unless a section was
    // actually removed.
    final PageManipulator manipulator = PageManipulator.from(page, metadata);

    final Section section =
        ProjectdocDocumentResourceProcessor.createSection(name);
    // removeSection reports whether a matching section existed. Only then is the page stored,
    // creating a new version, and the stored result returned.
    if (manipulator.removeSection(section))
    {
      final String navigation = null;
      final ResponseConfig responseConfig =
          ResponseConfig.Builder.fromString(navigation);
      final ProjectdocDocumentResourceProcessor processor =
          createProcessor(request, headers);
      return processor.storePageWithUpdatedProperty(request, manipulator,
          responseConfig).build();
    }

    // If no section matched, no version is written and the answer is an empty 204.
    return Response.status(Response.Status.NO_CONTENT).build();
  }

  @POST
  @Path("/{id}/section/{name}")
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @ExperimentalApi
  public Response addSection(@Context final Request request,
      @Context final HttpHeaders headers, @PathParam("id") final Long id,
      @PathParam("name") final String name, final SectionInputModel section,
      @QueryParam("comment") final String comment)
  {
    accessControlService.checkAccess();

    // The null check must come first, because the character check below reads section.getTitle().
    if (null == section)
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Section as input required.");
    }

    // The body's title is screened even though the path name replaces it a few lines below.
    if (LoggingUtils.containsIllegalLogCharacters(name)
        || LoggingUtils.containsIllegalLogCharactersLenient(comment)
        || LoggingUtils.containsIllegalLogCharactersLenient(section.getTitle()))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Add projectdoc section {} to document with ID {}.", name, id);
    }

    // the section name from the path determines the title
    section.setTitle(name);

    // position is final and is assigned in every branch that does not return, so the compiler can
    // confirm it is set before applySection.
    final String positionString = section.getPositionString();
    final SectionLocator.Position position;
    if (positionString != null)
    {
      try
      {
        // getPosition may throw IllegalArgumentException for an unknown string. That case and a
        // non-adding position both get the same 400.
        position = section.getPosition();
        if (!position.isAdding())
        {
          return respondWithBadArgumentForPosition(request, positionString);
        }
      }
      catch (final IllegalArgumentException e)
      {
        return respondWithBadArgumentForPosition(request, positionString);
      }
    }
    else
    {
      // Without a position the section is appended at the end. addProperty, by contrast, passes a
      // missing position through unresolved.
      position = SectionLocator.Position.LAST;
    }

    final ProjectdocDocumentResourceProcessor processor =
        createProcessor(request, headers);

    final String navigation = null;
    final ResponseConfig responseConfig =
        ResponseConfig.Builder.fromString(navigation);

    final boolean createNewVersion = true;
    final PageManipulator.Metadata metadata =
        new PageManipulator.Metadata(createNewVersion, comment);

    // Unlike the property endpoints, the resolved position goes to the processor as its own
    // argument.
    return processor.applySection(request, id, name, position, responseConfig,
        metadata, section);
  }

  /**
   * Section counterpart of the property message. It lists the four SectionLocator adding positions
   * and echoes the rejected input.
   */
  private Response respondWithBadArgumentForPosition(final Request request,
      final String positionString)
  {
    return addonDescriptor.respondWithBadRequest(
        request,
        "Position must be '" + SectionLocator.Position.BEFORE + "', '"
            + SectionLocator.Position.AFTER + "', '"
            + SectionLocator.Position.FIRST + "', '"
            + SectionLocator.Position.LAST + "', but was '"
            + positionString + "'.");
  }

  @PATCH
  @Path("/{id}/section/{name}")
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @ExperimentalApi
  public Response patchSection(@Context final Request request,
      @Context final HttpHeaders headers, @PathParam("id") final Long id,
      @PathParam("name") final String name,
      @QueryParam("comment") final String comment,
      final SectionInputModel section)
  {
    accessControlService.checkAccess();

    // The body is required, and its null check comes before getTitle() is read in the character
    // check.
    if (null == section)
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Section as input required.");
    }

    if (LoggingUtils.containsIllegalLogCharacters(name)
        || LoggingUtils.containsIllegalLogCharactersLenient(comment)
        || LoggingUtils.containsIllegalLogCharactersLenient(section.getTitle()))
    {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    // No position check or debug logging happens here; the section body is passed to
    // processor.patchSection unchanged.
    final ProjectdocDocumentResourceProcessor processor =
        createProcessor(request, headers);

    final String navigation = null;
    final ResponseConfig responseConfig =
        ResponseConfig.Builder.fromString(navigation);

    final boolean createNewVersion = true;
    final PageManipulator.Metadata metadata =
        new PageManipulator.Metadata(createNewVersion, comment);

    return processor.patchSection(request, id, name, responseConfig, metadata,
        section);
  }

  /**
   * A new HttpHeaderHelper is bound to the current request and headers each time, so the processor
   * can evaluate conditional headers for exactly this request. The processor itself is also
   * created fresh for every call.
   */
  private ProjectdocDocumentResourceProcessor createProcessor(
      @Context final Request request, @Context final HttpHeaders headers)
  {
    final HttpHeaderHelper headersHelper =
        new HttpHeaderHelper(addonDescriptor, request, headers);
    return ProjectdocDocumentResourceProcessor.create(uriInfo, addonDescriptor,
        core, headersHelper, queryHelper);
  }
}
