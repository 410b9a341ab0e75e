/*
 * REST resource under /health that offers two operations, both only for system administrators. A
 * GET searches the given spaces for duplicate index documents and returns a report built from the
 * found pages and the global base URL. A POST removes entries for documents that no longer exist
 * from the projectdoc document table and returns the removed entries. Both check the administrator
 * flag first and answer other users with a not-found response built by the add-on descriptor.
 */
package de.cytetix.projectdoc.extension.webapi.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.setup.settings.SettingsManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.service.health.FindDuplicateIndexDocumentsService;
import de.cytetix.projectdoc.atlassian.confluence.service.health.PageList;
import de.cytetix.projectdoc.atlassian.confluence.service.health.RemoveNonExistingDocuments;
import de.cytetix.projectdoc.atlassian.confluence.service.health.RemoveNonExistingDocumentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.access.AccessControlService;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.webapi.rest.model.HealthReport;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report for aspects of documents stored within projectdoc.
 */
@Path("/health")
@PublicApi

public class HealthServicesResource {
  /**
   * Used for the debug message of the duplicate search and the info messages around the removal.
   */
  private static final Logger LOG =
          LoggerFactory.getLogger(HealthServicesResource.class);

  /**
   * The URI information of the current request.
   */
  @Context
  private UriInfo uriInfo;

  /**
   * User of the current request; only its system administrator flag is read here.
   */
  private final ProjectdocUser user;
  /**
   * Source of the base URL passed to the health report.
   */
  private final SettingsManager settingsManager;
  /**
   * Builds the not-found and bad-request responses returned on failed checks or errors.
   */
  private final AddonDescriptor addonDescriptor;

  private final FindDuplicateIndexDocumentsService
          findDuplicateIndexDocumentsService;
  private final RemoveNonExistingDocumentsService
          removeNonExistingDocumentsService;

  /**
   * Injected {@link AccessControlService}.
   */
  private final AccessControlService accessControlService;

  /**
   * All collaborators come in through the constructor and are held unchanged for the lifetime of
   * the resource.
   */
  public HealthServicesResource(final ProjectdocUser user,
                                final SettingsManager settingsManager,
                                final AddonDescriptor addonDescriptor,
                                final FindDuplicateIndexDocumentsService
                                        findDuplicateIndexDocumentsService,
                                final RemoveNonExistingDocumentsService
                                        removeNonExistingDocumentsService,
                                final AccessControlService accessControlService) {
    this.user = user;
    this.settingsManager = settingsManager;
    this.addonDescriptor = addonDescriptor;

    this.findDuplicateIndexDocumentsService =
            findDuplicateIndexDocumentsService;
    this.removeNonExistingDocumentsService = removeNonExistingDocumentsService;

    this.accessControlService = accessControlService;
  }

  /**
   * Returns a report of duplicate index documents within the space keys given as a comma separated
   * list.
   */
  @GET
  @Path("/index-page-dups")
  @Produces({MediaType.APPLICATION_JSON, "application/xml"})
  public Response findDuplicateIndexDocuments(@Context final Request request,
                                              @Context
                                              final HttpHeaders headers,
                                              @QueryParam("space-keys")
                                              final String spaceKeys,
                                              @QueryParam("support-old-"
                                                      + "documents")
                                              final boolean supportOld) {
    // Runs before the input check, so non-administrators get not found even for malformed space
    // keys.
    if (!user.isSystemAdministrator()) {
      return addonDescriptor.respondWithNotFound(request);
    }

    // The space keys are checked here because the debug message below writes them into the log.
    if (LoggingUtils.containsIllegalLogCharacters(spaceKeys)) {
      return addonDescriptor.respondWithBadRequest(request,
              "Illegal characters in input.");
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Starting searching for index page duplicates in {}.",
              spaceKeys);
    }

    // A fresh conversion context carries the support-old flag to the duplicate search as a named
    // property.
    final ConversionContext conversionContext =
            CopyConversionContextHelper.createFrom();
    conversionContext.setProperty("projectdoc.health.index-pages.dups.where"
                    + ".support-old",
            supportOld);

    try {
      // The comma separated query value is turned into the array of space keys the service
      // expects.
      final String[] spaceKeysAsArray = Utils.splitByComma(spaceKeys);
      final PageList pageList =
              findDuplicateIndexDocumentsService.findDuplicates(
                      conversionContext,
                      spaceKeysAsArray);

      final String baseUrl =
              settingsManager.getGlobalSettings().getBaseUrl();
      final HealthReport report = HealthReport.convert(baseUrl, pageList);
      // The entity type is set to JSON explicitly, independent of the accept header.
      return Response.ok(report, MediaType.APPLICATION_JSON).build();
    } catch (final Exception e) {
      // Any exception, whether from splitting the keys, the search or the report conversion, ends
      // in a bad-request response.
      return addonDescriptor.respondWithBadRequest(request, e);
    }
  }

  /**
   * Cleans the projectdoc document table and returns what was removed as JSON.
   */
  @POST
  @Path("/remove-non-existing-documents")
  @ReadOnlyAccessAllowed
  @Produces({MediaType.APPLICATION_JSON})
  @PublicApi
  public Response removeNonExistingDocuments(@Context final Request request) {
    // Logged before the administrator check, so calls by other users also appear in the log.
    if (LOG.isInfoEnabled()) {
      LOG.info("Starting to remove non-existing documents from the "
              + "projectdoc document table ...");
    }

    // Non-administrators get not found before the access control service is consulted.
    if (!this.user.isSystemAdministrator()) {
      return addonDescriptor.respondWithNotFound(request);
    }

    // perform the actual access check
    accessControlService.checkAccess();

    final RemoveNonExistingDocuments.RemovedEntries removedEntries;
    // Exceptions from the removal are not caught here and propagate out of this method.
    removedEntries = removeNonExistingDocumentsService.removeNonExistingDocuments();
    if (LOG.isInfoEnabled()) {
      LOG.info("Finished removing non-existing documents from the projectdoc "
              + "document table successfully: {}", removedEntries);
    }

    // return response
    return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(removedEntries)
            .build();
  }

}
