package de.cytetix.projectdoc.extension.webapi.rest;

import com.atlassian.annotations.ExperimentalApi;
import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.access.AccessControlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator.Metadata;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyCleanerReport;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.webapi.rest.docs.CreateDocumentService;
import de.cytetix.projectdoc.extension.webapi.rest.docs.QueryHelper;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentHierarchyInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentsHierarchyInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.UpdatedDocumentRefs;
import de.cytetix.projectdoc.extension.webapi.rest.model.status.PatchResponseBuilder;
import de.cytetix.projectdoc.extension.webapi.rest.model.status.PropertyCleanerReports;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPartNames;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPrototypeContext;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.PropertyPositionMapping;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.PrototypeUpdateService;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.SamePositionMapping;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Services on projectdoc documents.
 */
@Path("/service")
@PublicApi
public class DocumentServicesResource {
  // --- members --------------------------------------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(DocumentServicesResource.class);

  /**
   * Injected by JAX-RS, not by the constructor; it is handed to the helpers so that they can build
   * links relative to this resource.
   */
  @Context
  private UriInfo uriInfo;

  private final AddonDescriptor addonDescriptor;

  private final CoreMacroServices core;

  private final ProjectdocUser user;

  private final PageManager pageManager;

  private final ProjectdocMarkerSupport contentMarkerSupport;

  private final PrototypeUpdateService prototypeUpdateService;

  private final QueryHelper queryHelper;

  private final CreateDocumentService createDocumentService;

  private final ProjectdocPageHelper projectdocPageHelper;

  private final AccessControlService accessControlService;

  // --- constructors ---------------------------------------------------------

  /**
   * Default constructor for dependency injection.
   *
   * @param addonDescriptor the descriptor of the addon.
   * @param core the context for a macro.
   * @param prototypeUpdateService the service to update a document based on a
   *          prototype.
   * @param queryHelper the helper to create queries.
   * @param createDocumentService the service for document creation.
   * @param accessControlService the service to protect external access.
   */
  public DocumentServicesResource(final AddonDescriptor addonDescriptor,
      final CoreMacroServices core,
      final PrototypeUpdateService prototypeUpdateService,
      final QueryHelper queryHelper,
      final CreateDocumentService createDocumentService,
      final AccessControlService accessControlService) {
    // The user, page manager and marker support are taken from the core services once here, so
    // every request handled by this instance uses the same service objects.
    this.addonDescriptor = addonDescriptor;
    this.core = core;
    this.user = core.getUser();
    this.pageManager = core.getPageManager();
    this.contentMarkerSupport = core.getContentMarkerSupport();
    this.prototypeUpdateService = prototypeUpdateService;
    this.queryHelper = queryHelper;
    this.createDocumentService = createDocumentService;
    this.accessControlService = accessControlService;

    // The helper is built in read-only mode because it is only used to test whether a child page
    // is a projectdoc document, never to change one.
    this.projectdocPageHelper = ProjectdocPageHelper
        .readOnlyMode(core.getXhtmlContentService(), contentMarkerSupport);
  }

  // --- POST cleanup ---------------------------------------------------------

  /**
   * Cleans up the content of projectdoc documents.
   *
   * @param request the JAX-RS request.
   * @param headers the HTTP headers for the request.
   * @param idList the comma separated list with IDs of a pages. The ID is not
   *          the page version or content ID but the general page ID.
   * @param comment a comment for the change in the page.
   * @param includeChildren {@code true} to include the children, {@code false}
   *          to clean the page only, being {@code null} or {@code false} is the
   *          same.
   * @param htmlElements the comma separated list of HTML elements that are
   *          removed if empty. The default is {@code span}, {@code div}, and
   *          {@code p}.
   * @param propertyNames the comma separated list of property names that are
   *          removed if empty.
   * @param reportOnly if {@code true}, the cleanup only reports what would be
   *          cleaned without actually changing the page
   * @return the response with the execution reports.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/cleanup")
  @ReadOnlyAccessAllowed
  public Response cleanupDocument(@Context final Request request,
      @Context final HttpHeaders headers,
      @QueryParam("id-list") final String idList,
      @QueryParam("comment") final String comment,
      @QueryParam("include-children") final Boolean includeChildren,
      @QueryParam("html-elements") final String htmlElements,
      @QueryParam("property-names") final String propertyNames,
      @QueryParam("report-only") final boolean reportOnly) {
    // The access check runs before any input is looked at, so a rejected caller gets no hint about
    // which parameters would be valid.
    accessControlService.checkAccess();

    // Inputs are screened before they reach the debug log below. The comment gets the lenient
    // check because free text may hold characters that identifiers and element names may not.
    if (LoggingUtils.containsIllegalLogCharacters(idList, htmlElements,
        propertyNames)
        || LoggingUtils.containsIllegalLogCharactersLenient(comment)) {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    // CHECKSTYLE:OFF
    if (LOG.isDebugEnabled()) {
      LOG.debug("Starting cleanup for document {}.", idList);
    }
    // CHECKSTYLE:ON

    try {
      // Boolean.TRUE asks for a new page version, so each cleaned page keeps its earlier content
      // in the history. The comment and the report-only flag travel with the metadata to the page
      // manipulator.
      final Metadata metadata =
          new Metadata(Boolean.TRUE, comment, reportOnly);
      // The queue is a work list. Pages are taken from the front and children are appended at the
      // back, so pages are cleaned level by level.
      final List<Page> queue = new ArrayList<Page>(128);
      final PatchResponseBuilder patchResponseBuilder =
          new PatchResponseBuilder(addonDescriptor);
      for (final String idString : Utils.splitByComma(idList)) {
        // A value that is not a number throws NumberFormatException. The outer catch turns it into
        // a bad request for the whole call, even if earlier IDs were valid.
        final long id = Long.parseLong(idString);
        final Page page = pageManager.getPage(id);
        // A missing page, a page the user may not write, and a page without the projectdoc marker
        // all get the same 404 failure entry. The caller cannot tell which of the three it was.
        if (page == null || !user.hasPermissionsToWrite(page)
            || !contentMarkerSupport.hasProjectdocMarker(page)) {
          patchResponseBuilder.failure(id,
              Integer.valueOf(Status.NOT_FOUND.getStatusCode()),
              "No projectdoc document found for id '" + id + "'.");
        } else {
          queue.add(page);
        }
      }

      // Only when none of the given IDs is usable does the whole call answer 404. Otherwise the
      // per-ID failures are returned together with the successes.
      if (queue.isEmpty()) {
        return addonDescriptor.respondWithNotFound(request);
      }

      final Collection<String> propertyNamesCollection =
          Arrays.asList(Utils.splitByComma(propertyNames));
      // A blank html-elements parameter falls back to span, div and p. A given list replaces these
      // defaults completely and is not merged with them.
      final Collection<String> htmlElementsCollection =
          StringUtils.isNotBlank(htmlElements)
              ? Arrays.asList(Utils.splitByComma(htmlElements))
              : Arrays.asList("span", "div", "p");

      final List<PropertyCleanerReport> reports =
          new ArrayList<PropertyCleanerReport>(64);
      // A do-while is enough here because the empty queue was already rejected above, so there is
      // at least one page to take.
      do {
        final Page currentPage = queue.remove(0);

        final PropertyCleanerReport propertyCleanerReport = handlePage(
            metadata, currentPage, patchResponseBuilder,
            propertyNamesCollection, htmlElementsCollection);
        // A null report means this page failed. Its failure is already in the response builder, so
        // it is only left out of the report list.
        if (propertyCleanerReport != null) {
          reports.add(propertyCleanerReport);
        }

        // A null include-children parameter is treated like false, so only the listed pages are
        // cleaned.
        if (includeChildren != null && includeChildren.booleanValue()) {
          findChildren(patchResponseBuilder, currentPage, queue);
        }
      } while (!queue.isEmpty());

      final PropertyCleanerReports report =
          new PropertyCleanerReports(reports);
      // Per-page outcomes and cleanup reports go out in one response. One bad page does not stop
      // the pages that follow it.
      return patchResponseBuilder.createResponse(report);
// CHECKSTYLE:OFF
    } catch (final Exception e) {
// CHECKSTYLE:ON
      return addonDescriptor.respondWithBadRequest(request, e);
    }
  }

  /**
   * Children are checked for write permission and the projectdoc marker. Children that fail either
   * check are recorded as 404 failures and their own children are never visited.
   */
  private void findChildren(final PatchResponseBuilder patchResponseBuilder,
      final Page page, final List<Page> queue) {
    final List<Page> childPages = page.getChildren();
    for (final Page childPage : childPages) {
      if (user.hasPermissionsToWrite(childPage)
          && projectdocPageHelper.isProjectdocDocument(childPage)) {
        queue.add(childPage);
      } else {
        final long id = childPage.getId();
        patchResponseBuilder.failure(id,
            Integer.valueOf(Status.NOT_FOUND.getStatusCode()),
            "No projectdoc document found for id '" + id + "'.");
      }
    }
  }

  @Nullable
  private PropertyCleanerReport handlePage(final Metadata metadata,
      final Page page,
      final PatchResponseBuilder patchResponseBuilder,
      final Collection<String> propertyNames,
      final Collection<String> htmlElements) {
    try {
      // Cleanup and store happen per page. A runtime failure is recorded as a 500 entry for this
      // page ID, and processing goes on with the next page in the queue.
      final PageManipulator manipulator = PageManipulator.from(page, metadata);
      final PropertyCleanerReport cleanup =
          manipulator.cleanup(propertyNames, htmlElements);
      // The page is handed to the page manager even when report-only is set. Whether anything is
      // written depends on the metadata carried by the manipulator.
      manipulator.storePageTo(pageManager);
      patchResponseBuilder.success(page.getId());
      return cleanup;
      // CHECKSTYLE:OFF
    } catch (final RuntimeException e) {
      // CHECKSTYLE:ON
      patchResponseBuilder.failure(page.getId(),
          Integer.valueOf(Status.INTERNAL_SERVER_ERROR.getStatusCode()),
          e.getMessage());
    }

    return null;
  }

  // --- POST create single ---------------------------------------------------

  /**
   * Creates a projectdoc document.
   *
   * @param request the HTTP request.
   * @param headers the HTTP headers of the request. Being passed is important
   *          to use the negotiated media type.
   * @param doctype the projectdoc document type. Required.
   * @param name the name of the document.
   * @param shortDescription the short description about the document.
   * @param spaceKey the key of the Confluence space to create the document in.
   *          If not set, the default space key is used. See
   *          {@link #updateDocuments(Request, HttpHeaders, String, String, String, String, String, String, String, InputStream)}
   *          for details.
   * @param location the location either be the parent page or an XPath
   *          describing the location on a page. Required.
   * @param expand the comma separated list of additional elements to include in
   *          the response.
   * @param resourceMode the parameter to create a resource view or a view for
   *          forms.
   * @param navigation the parameter to create a view that contains navigation
   *          elements.
   * @return the response for the created document.
   */
  @POST
  @Path("document-create-facade")
  @ReadOnlyAccessAllowed
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @ExperimentalApi
  public Response createDocument(@Context final Request request,
      @Context final HttpHeaders headers,
      @QueryParam("doctype") final String doctype,
      @QueryParam("name") final String name,
      @QueryParam("short-description") final String shortDescription,
      @QueryParam("space-key") final String spaceKey,
      @QueryParam("location") final String location,
      @QueryParam("expand") final String expand,
      @QueryParam("resource-mode") final String resourceMode,
      @QueryParam("navigation") final String navigation) {
    // Anonymous callers get 404 instead of 401, so the endpoint does not show that it exists.
    if (!user.isAuthenticated()) {
      return addonDescriptor.respondWithNotFound(request);
    }
    accessControlService.checkAccess();

    if (LoggingUtils.containsIllegalLogCharacters(doctype, name, spaceKey,
        location, expand, resourceMode, navigation)
        || LoggingUtils.containsIllegalLogCharactersLenient(shortDescription)) {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    // Required fields are checked in a fixed order: name, short description, doctype, location.
    // Only the first missing one is named in the reply, and doctype wins over location when both
    // are blank.
    if (StringUtils.isBlank(name)) {
      return respondWithBadRequestDueToMissingArgument(request, "name");
    }

    if (StringUtils.isBlank(shortDescription)) {
      return respondWithBadRequestDueToMissingArgument(request,
          "short-description");
    }

    if (StringUtils.isBlank(doctype) || StringUtils.isBlank(location)) {
      return respondWithBadRequestDueToMissingArgument(request,
          StringUtils.isBlank(doctype) ? "doctype" : "location");
    }

    // A helper is built per request because it takes the request-scoped URI info.
    final CreateDocumentHelper helper = CreateDocumentHelper.create(uriInfo,
        addonDescriptor, core, queryHelper, createDocumentService);
    // The trailing null is the last helper argument; this facade supplies no value for it.
    return helper.createDocument(request, headers, doctype, name,
        shortDescription, spaceKey, location, expand, resourceMode, navigation,
        null);
  }

  // --- POST update many -----------------------------------------------------

  /**
   * Update documents with the specified CSV table based on prototypes in a
   * hierarchy of pages.
   *
   * @param request the HTTP request.
   * @param headers the HTTP headers of the request. Being passed is important
   *          to use the negotiated media type.
   * @param doctype the projectdoc document type. If not set a default doctype
   *          must be provided via the CSV table.
   * @param location the location either be the parent page or an XPath
   *          describing the location on a page. The default is the Confluence
   *          home page.
   * @param position the position how document values are assigned.
   * @param spaceKey the key of the Confluence space to create the document in.
   *          If not set, the default space key is used. See
   *          {@link #updateDocuments(Request, HttpHeaders, String, String, String, String, String, String, String, InputStream)}
   *          for details.
   * @param sectionNames the comma separated list of names of sections to
   *          include.
   * @param comment the comment for the page versions.
   * @param csvFormat the specifier for the format of the table.
   * @param inputStream the CSV table to control the page update.
   * @return the list of updated document references.
   */
  @POST
  @Path("csv-table")
  @ReadOnlyAccessAllowed
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Consumes({"text/csv", "application/vnd.ms-excel",
      MediaType.TEXT_PLAIN, "*/*"})
  @ExperimentalApi
  public Response updateDocuments(@Context final Request request,
      @Context final HttpHeaders headers,
      @QueryParam("doctype") final String doctype,
      @QueryParam("location") final String location,
      @QueryParam("position") final String position,
      @QueryParam("space-key") final String spaceKey,
      @QueryParam("section-names") final String sectionNames,
      @QueryParam("comment") final String comment,
      @QueryParam("csv-format") final String csvFormat,
      final InputStream inputStream) {
    if (!user.isAuthenticated()) {
      return addonDescriptor.respondWithNotFound(request);
    }
    accessControlService.checkAccess();

    if (LoggingUtils.containsIllegalLogCharacters(doctype, location, position,
        spaceKey, sectionNames, csvFormat)
        || LoggingUtils.containsIllegalLogCharactersLenient(comment)) {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    // The multi-document variant: each CSV row may target its own document. It differs from the
    // csv-document endpoint only in this flag.
    final boolean isSingleDocument = false;
    final boolean createNewVersion = true;
    final Response response =
        runCsvUpdate(request, headers, doctype, location, position, spaceKey,
            sectionNames, createNewVersion, comment, csvFormat, inputStream,
            isSingleDocument);
    return response;
  }

  /**
   * Shared by the csv-table and csv-document endpoints. Both screen their input and pass
   * createNewVersion as true.
   */
  private Response runCsvUpdate(final Request request,
      final HttpHeaders headers, final String doctype, final String location,
      final String position, final String spaceKey, final String sectionNames,
      final Boolean createNewVersion, final String comment,
      final String csvFormat, final InputStream inputStream,
      final boolean singleDocument) {
    // Doctype is required here even though the endpoint docs say a default may come from the CSV
    // table.
    if (StringUtils.isBlank(doctype)) {
      return respondWithBadRequestDueToMissingArgument(request, "doctype");
    }

    // With no position parameter, or one not understood by the mapping, values fall back to
    // REPLACE_VALUES.
    final PropertyPositionMapping propertyPositionMapping =
        SamePositionMapping.fromString(position,
            SamePositionMapping.REPLACE_VALUES);
    // A blank location falls back to the literal placeholder {homepage}, which is handed on
    // unresolved in the context.
    final String actualLocation =
        StringUtils.isBlank(location) ? "{homepage}" : location;

    try {
      final DocumentPrototypeContext documentPrototypeContext =
          createDocumentPrototypeContext(doctype, actualLocation, spaceKey,
              sectionNames, createNewVersion, comment, csvFormat,
              singleDocument, propertyPositionMapping);

      // The service reports each document separately, so a successful call answers 207
      // Multi-Status and individual rows may still have failed.
      final UpdatedDocumentRefs refs =
          prototypeUpdateService.execute(headers, documentPrototypeContext,
              inputStream);
      // 207 Multi-Status
      return Response.status(207).entity(refs)
          .build();
    } catch (IOException | IllegalArgumentException | IllegalStateException e) {
      // IO errors and rejected arguments or state count as client errors (400). Any other
      // exception becomes a 500 carrying only the message.
      if (LOG.isWarnEnabled()) {
        LOG.warn("Failed to run CSV update: ", e);
      }
      return addonDescriptor.respondWithBadRequest(request, e);
// CHECKSTYLE:OFF suppressErrorHandlingCheck
    } catch (final Exception e) {
// CHECKSTYLE:ON suppressErrorHandlingCheck
      if (LOG.isWarnEnabled()) {
        LOG.warn("Failed to run CSV update: ", e);
      }
      return addonDescriptor.respondWithInternalError(request, e.getMessage());
    }
  }

  private DocumentPrototypeContext createDocumentPrototypeContext(
      final String doctype, final String location, final String spaceKey,
      final String sectionNames, final Boolean createNewVersion,
      final String comment, final String csvFormat,
      final boolean singleDocument,
      final PropertyPositionMapping propertyPositionMapping) {
    // This two-argument Metadata has no report-only flag, unlike the one used by cleanup.
    final Metadata metadata = new Metadata(createNewVersion, comment);

    // The part names are localized for the calling user, so section names in the CSV are matched
    // in that user's language.
    final I18NBean i18n = user.createI18n();
    final DocumentPartNames documentPartNames =
        DocumentPartNames.create(i18n);
    return DocumentPrototypeContext.Builder.create().withDefaultDoctype(doctype)
        .withDefaultLocation(location)
        .withPropertyPositionMapping(propertyPositionMapping)
        .withDefaultSpaceKey(spaceKey).withMetadata(metadata)
        .withSectionNames(sectionNames)
        .withDocumentPartNames(documentPartNames).withCsvFormat(csvFormat)
        .withSingleDocument(singleDocument).build();
  }

  // --- POST update single ---------------------------------------------------

  /**
   * Update a single document with the specified CSV table based on
   * prototypes.
   *
   * @param request the HTTP request.
   * @param headers the HTTP headers of the request. Being passed is important
   *          to use the negotiated media type.
   * @param doctype the projectdoc document type. If not set a default doctype
   *          must be provided via the CSV table.
   * @param location the location either be the parent page or an XPath
   *          describing the location on a page. The default is the Confluence
   *          home page.
   * @param position the position how document values are assigned.
   * @param spaceKey the key of the Confluence space to create the document in.
   *          If not set, the default space key is used. See
   *          {@link #updateDocuments(Request, HttpHeaders, String, String, String, String, String, String, String, InputStream)}
   *          for details.
   * @param sectionNames the comma separated list of names of sections to
   *          include.
   * @param comment the comment for the page versions.
   * @param csvFormat the specifier for the format of the table.
   * @param inputStream the CSV table to control the page update.
   * @return the list of updated document references.
   */
  @POST
  @Path("csv-document")
  @ReadOnlyAccessAllowed
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Consumes({"text/csv", "application/vnd.ms-excel",
      MediaType.TEXT_PLAIN, "*/*"})
  @ExperimentalApi
  public Response updateDocument(@Context final Request request,
      @Context final HttpHeaders headers,
      @QueryParam("doctype") final String doctype,
      @QueryParam("location") final String location,
      @QueryParam("position") final String position,
      @QueryParam("space-key") final String spaceKey,
      @QueryParam("section-names") final String sectionNames,
      @QueryParam("comment") final String comment,
      @QueryParam("csv-format") final String csvFormat,
      final InputStream inputStream) {
    if (!user.isAuthenticated()) {
      return addonDescriptor.respondWithNotFound(request);
    }
    accessControlService.checkAccess();

    if (LoggingUtils.containsIllegalLogCharacters(doctype, location, position,
        spaceKey, sectionNames, csvFormat)
        || LoggingUtils.containsIllegalLogCharactersLenient(comment)) {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    final boolean isSingleDocument = true;
    final boolean createNewVersion = true;
    final Response response =
        runCsvUpdate(request, headers, doctype, location, position, spaceKey,
            sectionNames, createNewVersion, comment, csvFormat, inputStream,
            isSingleDocument);
    return response;
  }

  /**
   * For example, a name of doctype yields: Invalid argument! Required property 'doctype' not set.
   */
  private Response respondWithBadRequestDueToMissingArgument(
      final Request request, final String name) {
    return addonDescriptor.respondWithBadRequest(request,
        "Invalid argument! Required property '" + name + "' not set.");
  }

  // --- POST create hierarchy ------------------------------------------------

  /**
   * Creates a hierarchy of projectdoc documents.
   *
   * @param request the HTTP request.
   * @param spaceKey the key of the Confluence space to create the document in.
   *          If not set, the default space key is used. See
   *          {@link #updateDocuments(Request, HttpHeaders, String, String, String, String, String, String, String, InputStream)}
   *          for details.
   * @param location the location either be the parent page or an XPath
   *          describing the location on a page.
   * @param document the root document definition of the hierarchy.
   * @return the result of the document creation.
   */
  @POST
  @Path("document-create-hierarchy")
  @ReadOnlyAccessAllowed
  @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @ExperimentalApi
  public Response createDocumentHierarchy(@Context final Request request,
      @QueryParam("space-key") final String spaceKey,
      @QueryParam("location") final String location,
      @Nullable final DocumentsHierarchyInputModel document) {
    // The same 404 for anonymous callers as the other endpoints, checked before the access control
    // service.
    if (!user.isAuthenticated()) {
      return addonDescriptor.respondWithNotFound(request);
    }
    accessControlService.checkAccess();

    // A null body is rejected before the loop below, which would otherwise fail on iterating it.
    if (document == null) {
      return addonDescriptor.respondWithBadRequest(request,
          "No documents specified.");
    }

    if (LoggingUtils.containsIllegalLogCharacters(spaceKey, location)) {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }

    // Every node's property map is screened, keys and values. A single bad entry rejects the whole
    // hierarchy before anything is created.
    for (final DocumentHierarchyInputModel model : document) {
      if (LoggingUtils
          .containsIllegalLogCharactersKeyValueLenient(model.getPropertiesMap())) {
        return addonDescriptor.respondWithBadRequest(request,
            "Illegal characters in input.");
      }
    }

    final CreateDocumentHelper helper = CreateDocumentHelper.create(uriInfo,
        addonDescriptor, core, queryHelper, createDocumentService);

    try {
      // Creation results are reported per document with 207. Only an exception escaping the helper
      // gives a 500.
      final CreateDocumentHelper.Result result =
          helper.createDocuments(spaceKey, location, document);
      // 207 Multi-Status
      return Response.status(207)
          .entity(result).build();
    } catch (final Exception e) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("Failed to create document hierarchy: ", e);
      }
      return addonDescriptor.respondWithInternalError(request, e.getMessage());
    }
  }
}
