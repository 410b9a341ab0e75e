package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.spaces.SpaceOrderDescriptor;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.DocumentProcessingMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.RebuildSpacesService;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.RefreshSpacesConfig;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.service.finder.SpaceFinderService;
import de.cytetix.projectdoc.atlassian.confluence.service.health.PageTraverserService;
import de.cytetix.projectdoc.atlassian.confluence.service.longrunningtasks.AlreadyRunningTasksException;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.RequestCacheProvider;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeys;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.longrun.LongRunningTaskHtmlResponsePage;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.longrun.LongRunningTaskResult;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * REST resource to trigger asynchronous rebuilding of projectdoc spaces.
 * <p>
 * <strong>Authentication:</strong> Triggering rebuilds and querying task IDs
 * requires a system administration user.
 * </p>
 */
@ReadOnlyAccessAllowed
@Path("/rebuilder")
public class RebuilderResource {
  // ********************************* Constants *******************************

  /**
   * The maximum length of the name query parameter.
   */
  private static final int MAX_NAME_LENGTH = 32;

  // ********************************* Fields **********************************

  @Context
  private UriInfo uriInfo;

  // ----(READONLY ATTRIBUTES)--------------------------------------------------

  private final AddonDescriptor addonDescriptor;

  private final ProjectdocUser user;

  private final SpaceManager spaceManager;

  private final LabelManager labelManager;

  private final SpaceFinderService spaceFinder;

  private final RebuildSpacesService rebuildSpacesService;

  private final RequestCacheProvider requestCacheService;

  private final PageTraverserService pageTraverserService;

  // ****************************** Initialization *****************************

  /**
   * IoC constructor.
   *
   * @param addonDescriptor
   *          the descriptor instance.
   * @param user
   *          the current user of the request.
   * @param spaceManager
   *          the confluence space manager.
   * @param labelManager
   *          the confluence label manager.
   * @param spaceFinder
   *          the service to find spaces.
   * @param rebuildSpacesService
   *          the service to rebuild spaces.
   * @param requestCacheService
   *          the service to manage the request cache.
   * @param pageTraverserService
   *          the service to traverse pages.
   */
  public RebuilderResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user, final SpaceManager spaceManager,
      final LabelManager labelManager, final SpaceFinderService spaceFinder,
      final RebuildSpacesService rebuildSpacesService,
      final RequestCacheProvider requestCacheService,
      final PageTraverserService pageTraverserService) {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.spaceManager = spaceManager;
    this.labelManager = labelManager;
    this.spaceFinder = spaceFinder;
    this.rebuildSpacesService = rebuildSpacesService;
    this.requestCacheService = requestCacheService;
    this.pageTraverserService = pageTraverserService;
  }

  // *********************************************************************************************
  // * WEB API: METHODS SUPPORTING ACCESS
  // *********************************************************************************************

  /**
   * Triggers rebuilding projectdoc on all spaces.
   * <p>
   * It returns a JSON object with the long running task ID.
   * </p>
   *
   * @param request
   *          the incoming HTTP servlet request.
   * @param mode
   *          the document processing mode.
   * @param name
   *          the optional name to distinguish tasks.
   * @return the new related long running task or a not-found response if the
   *         user is not allowed to perform this.
   */
  @POST
  @Path("/site")
  @PublicApi
  public Response site(@Context final HttpServletRequest request,
      @QueryParam("mode") final String mode,
      @QueryParam("name") final String name) {
    // Non-administrators get a not-found response rather than a forbidden one, and this check runs
    // before any input is validated.
    if (!this.user.isSystemAdministrator()) {
      return addonDescriptor.respondWithNotFound();
    }

    // A null name is allowed and falls back to a default task name. Only a given name longer than
    // 32 characters is rejected.
    if (name != null && name.length() > MAX_NAME_LENGTH) {
      return addonDescriptor.respondWithBadRequest("Name must not be longer than "
          + MAX_NAME_LENGTH + " characters.");
    }

    // Parsing the mode throws IllegalArgumentException for an unknown value, which the catch below
    // turns into a bad request.
    try {
      final DocumentProcessingMode modeInstance =
          DocumentProcessingMode.fromString(mode);

      // The name is how a running task is found again through the taskId endpoint, so the defaults
      // "site", "projectdoc-spaces" and "spaces" differ per endpoint.
      final RefreshSpacesConfig config =
          RefreshSpacesConfig.Builder.a(name != null ? name : "site",
              "Running on the whole site", true).withMode(modeInstance).build();
      return execute(request, config);
    } catch (IllegalArgumentException e) {
      return addonDescriptor.respondWithBadRequest("Illegal argument: "
          + e.getMessage());
    }
  }

  /**
   * Triggers rebuilding projectdoc on all projectdoc spaces.
   * <p>
   * It returns a JSON object with the long running task ID.
   * </p>
   *
   * @param request
   *          the incoming HTTP servlet request.
   * @param mode
   *          the document processing mode.
   * @param name
   *          the optional name to distinguish tasks.
   * @return the new related long running task or a not-found response if the
   *         user is not allowed to perform this.
   */
  @POST
  @Path("/projectdoc-spaces")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @PublicApi
  public Response allProjectdocSpaces(@Context final HttpServletRequest request,
      @QueryParam("mode") final String mode,
      @QueryParam("name") final String name) {
    if (!this.user.isSystemAdministrator()) {
      return addonDescriptor.respondWithNotFound();
    }

    if (name != null && name.length() > MAX_NAME_LENGTH) {
      return addonDescriptor.respondWithBadRequest("Name must not be longer than "
          + MAX_NAME_LENGTH + " characters.");
    }

    // Created before the try, so a failure here is not mapped to a bad request or internal error
    // by the handlers below.
    final ConversionContext conversionContext =
        CopyConversionContextHelper.createFrom();

    try {
      final DocumentProcessingMode modeInstance =
          DocumentProcessingMode.fromString(mode);
      // The lookup runs inside the try, so a runtime failure while finding spaces becomes an
      // internal error response.
      final List<String> spaceKeys =
          spaceFinder.findProjectdocSpaceKeys(conversionContext);
      final RefreshSpacesConfig config =
          RefreshSpacesConfig.Builder
              .a(name != null ? name : "projectdoc-spaces",
                  "Running on projectdoc spaces", true)
              .withSpaceKeys(spaceKeys).withMode(modeInstance).build();
      return execute(request, config);
    } catch (final IllegalArgumentException e) {
      // IllegalArgumentException must be caught before RuntimeException; the reverse order would
      // not compile, since the subclass catch would be unreachable.
      return addonDescriptor.respondWithBadRequest("Illegal argument: "
          + e.getMessage());
    } catch (final RuntimeException e) {
      return addonDescriptor.respondWithInternalError("Cannot execute successfully: "
          + e.getMessage());
    }
  }

  /**
   * Triggers rebuilding projectdoc on the spaces matching the given
   * specification.
   * <p>
   * It returns a JSON object with the long running task ID.
   * </p>
   *
   * @param request
   *          the incoming HTTP servlet request.
   * @param spaceKeysSpecification
   *          the specification for the space keys. Is required and must contain
   *          at least one non-blank value.
   * @param mode
   *          the document processing mode, either rebuild or upgrade.
   * @param name
   *          the optional name to distinguish tasks.
   * @return the new related long running task or a not-found response if the
   *         user is not allowed to perform this.
   */
  @POST
  @Path("/spaces")
  @PublicApi
  public Response spaces(@Context final HttpServletRequest request,
      @QueryParam("space-keys") final String spaceKeysSpecification,
      @QueryParam("mode") final String mode,
      @QueryParam("name") final String name) {
    if (!this.user.isSystemAdministrator()) {
      return addonDescriptor.respondWithNotFound();
    }

    if (name != null && name.length() > MAX_NAME_LENGTH) {
      return addonDescriptor.respondWithBadRequest("Name must not be longer than "
          + MAX_NAME_LENGTH + " characters.");
    }

    // This is checked before parsing because calcSpaceKeysFrom returns null for a blank value
    // instead of failing.
    if (StringUtils.isBlank(spaceKeysSpecification)) {
      return addonDescriptor.respondWithBadRequest("Space keys must be provided.");
    }

    try {
      // Only rebuild and upgrade are accepted here; any other known mode is rejected like an
      // unknown one.
      final DocumentProcessingMode modeInstance =
          DocumentProcessingMode.fromString(mode, Arrays.asList(
              DocumentProcessingMode.REBUILD, DocumentProcessingMode.UPGRADE));

      final List<String> spaceKeys = calcSpaceKeysFrom(spaceKeysSpecification);
      // A non-blank specification can still match no space, which gives an empty list.
      if (spaceKeys == null || spaceKeys.isEmpty()) {
        return addonDescriptor.respondWithBadRequest("At least on valid space key must be provided.");
      }

      final RefreshSpacesConfig config =
          RefreshSpacesConfig.Builder
              .a(name != null ? name : "spaces", "Running on all spaces", true)
              .withSpaceKeys(spaceKeys).withMode(modeInstance).build();
      return execute(request, config);
    } catch (final IllegalArgumentException e) {
      return addonDescriptor.respondWithBadRequest("Illegal argument: "
          + e.getMessage());
    }
  }

  /**
   * Installs a request cache only around submitting the task. The finally block removes it on
   * every path, including early returns and exceptions.
   */
  private Response execute(final HttpServletRequest request,
      final RefreshSpacesConfig config) {
    final RequestThreadLocal threadLocal =
        requestCacheService.installRequestCache(false);
    try {
      final LongRunningTaskId taskId =
          rebuildSpacesService.runSpacesTask(config);
      final LongRunningTaskResult result = LongRunningTaskResult.success(taskId);

      // The content type must equal the XML media type exactly, so a value with parameters such as
      // a charset does not select XML.
      final String xmlType = MediaType.APPLICATION_XML_TYPE.toString();
      // XML is requested by content type, path suffix or request parameter.
      if (xmlType.equals(request.getContentType())
          || request.getPathInfo() != null
              && request.getPathInfo().endsWith(".xml")
          || xmlType.equals(request.getParameter("content-type"))) {
        // 202 Accepted because the rebuild runs as a long-running task after this response is
        // sent.
        return Response.status(Response.Status.ACCEPTED).entity(
            LongRunningTaskHtmlResponsePage.createPage(uriInfo, result))
            .build();
      } else {
        return Response.status(Response.Status.ACCEPTED)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(LongRunningTaskHtmlResponsePage.createUri(uriInfo, result))
            .build();
      }
    } catch (final AlreadyRunningTasksException e) {
      // A task that is already running maps to a bad request with the exception's message, not to
      // an internal error.
      return addonDescriptor.respondWithBadRequest(
          e.getMessage());
    } catch (final RuntimeException e) {
      return addonDescriptor.respondWithInternalError("Cannot execute successfully: "
          + e.getMessage());
    } finally {
      requestCacheService.cleanupRequestCache(threadLocal);
    }
  }

  /**
   * Returns the taskId of the task with the specified name.
   * <p>
   * It returns a JSON object with the long running task ID.
   * </p>
   *
   * @param request
   *          the incoming HTTP servlet request.
   * @param name
   *          the name of the task.
   * @return the long running task or a not-found response if the name does not
   *         apply to a running task.
   */
  @GET
  @Path("/taskId")
  public Response getTaskId(@Context final HttpServletRequest request,
      @QueryParam("name") final String name) {
    if (!this.user.isSystemAdministrator()) {
      return addonDescriptor.respondWithNotFound();
    }

    if (name != null && name.length() > MAX_NAME_LENGTH) {
      return addonDescriptor.respondWithBadRequest("Name must not be longer than "
          + MAX_NAME_LENGTH + " characters.");
    }

    // A null name is passed on as is; an unknown name gives a not-found response.
    final LongRunningTaskId taskId = rebuildSpacesService.getTaskId(name);
    if (taskId != null) {
      return Response.status(Response.Status.ACCEPTED)
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(LongRunningTaskHtmlResponsePage.createUri(uriInfo, taskId))
          .build();
    } else {
      return addonDescriptor.respondWithNotFound();
    }
  }

  /**
   * Returns null for a blank specification and possibly an empty list when nothing matches.
   * Callers must handle both.
   */
  @Nullable
  private List<String> calcSpaceKeysFrom(
      @Nullable final String spaceKeysSpecification) {
    final List<String> spaceKeys;
    if (StringUtils.isBlank(spaceKeysSpecification)) {
      spaceKeys = null;
    } else {
      final ConversionContext conversionContext =
          CopyConversionContextHelper.createFrom();
      final SpaceKeysSpecification.SpecificationContext specContext =
          new SpaceKeysSpecification.SpecificationContext(
              SpaceKeysSpecification.Mode.SEARCH_SPACE,
              spaceManager, labelManager, conversionContext);
      final SpaceKeysSpecification spaceKeysSpecificationInstance =
          SpaceKeysSpecification.fromString(specContext, null,
              spaceKeysSpecification);

      final SpaceKeys spaceKeysInstance =
          spaceKeysSpecificationInstance.calcSpaceKeys();
      spaceKeys = spaceKeysInstance.getList();
    }
    return spaceKeys;
  }

  /**
   * Tests the syntax of a space specification parameter.
   *
   * @param request
   *          the incoming HTTP servlet request.
   * @param spaceKeysSpecification
   *          the specification for the space keys.
   *
   * @return HTTP 200 with comma separated list of matching space keys (in the
   *         entity). Or HTTP 204 if nothing matches.
   */
  @GET
  @Path("/test-space-specification")
  @Produces(MediaType.TEXT_PLAIN)
  @PublicApi
  public Response testSpaceSpecification(
      @Context final HttpServletRequest request,
      @QueryParam("space-keys") final String spaceKeysSpecification) {
    // Both a blank specification and one without matches yield 204 No Content.
    final List<String> spaceKeys = calcSpaceKeysFrom(spaceKeysSpecification);
    if (spaceKeys == null || spaceKeys.isEmpty()) {
      return Response.status(Response.Status.NO_CONTENT).build();
    } else {
      return Response.status(Response.Status.OK).type(MediaType.TEXT_PLAIN_TYPE)
          .entity(Utils.toCommaCollection(spaceKeys)).build();
    }
  }

  /**
   * Lists the IDs of the pages traversed in the matching spaces, one per line.
   *
   * @param mode
   *          the page iterator mode.
   * @param spaceKeysSpecification
   *          the specification for the space keys.
   * @param verbose
   *          flag to indicate the output shall contain space key and title of
   *          each page. Only an explicit {@code false} switches this off.
   *
   * @return HTTP 200 with the streamed list of page IDs. Or HTTP 400 if the
   *         mode is unknown.
   */
  @GET
  @Path("/document-id-list")
  @Produces(MediaType.TEXT_PLAIN)
  @PublicApi
  public Response fetchPageIdList(@QueryParam("mode") final String mode,
      @QueryParam("space-keys") final String spaceKeysSpecification,
      @QueryParam("verbose") final Boolean verbose) {
    // May be null for a blank specification; it is handed to the traversal callback unchanged.
    final List<String> spaceKeys = calcSpaceKeysFrom(spaceKeysSpecification);
    final PageTraverserService.PageIteratorMode modInstance;
    try {
      modInstance = PageTraverserService.PageIteratorMode.fromString(mode);
    } catch (IllegalArgumentException e) {
      return addonDescriptor.respondWithBadRequest("Unknown mode '" + mode + "'. Valid modes are " +
          PageTraverserService.PageIteratorMode.valuesAsList());
    }

    // This runs only when the container writes the response, after the 200 status is set, so a
    // traversal failure cannot change the status any more.
    StreamingOutput stream = out -> {
      final PrintWriter writer =
          new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
      pageTraverserService.traverse(
          new PageTraverserService.DefaultCallback(modInstance, spaceKeys) {
            @Override
            public void process(final Page page) {
              final String line;
              // A missing verbose flag counts as verbose. Example: page 123 in space ABC titled
              // Start prints "123 (ABC.Start)".
              if (verbose != null && !verbose) {
                line = page.getIdAsString();
              } else {
                line = page.getId() + " (" + page.getSpaceKey() + '.'
                    + page.getDisplayTitle() + ')';
              }
              writer.println(line);
            }
          });
      // Flushed but not closed, so the container stays in charge of the underlying output stream.
      writer.flush();
    };
    return Response.ok(stream).build();
  }

  /**
   * List spaces keys as a comma separated list in traversal order.
   *
   * @param spaceKeysSpecification
   *          the specification for the space keys.
   * @param verbose
   *          flag to indicate that space descriptors instead of plain space
   *          keys shall be listed.
   *
   * @return HTTP 200 with the streamed comma separated list.
   */
  @GET
  @Path("/space-key-list")
  @Produces(MediaType.TEXT_PLAIN)
  @PublicApi
  public Response fetchSpaceKeyList(
      @QueryParam("space-keys") final String spaceKeysSpecification,
      @QueryParam("verbose") final Boolean verbose) {
    final List<String> spaceKeys = calcSpaceKeysFrom(spaceKeysSpecification);

    final StreamingOutput stream = out -> {
      final PrintWriter writer =
          new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
      // Unlike the page ID list, a missing verbose flag means plain space keys here.
      if (verbose != null && verbose) {
        final List<SpaceOrderDescriptor> spacesKeysTraversalOrder =
            pageTraverserService.fetchSpaceDescriptors(spaceKeys);

        // The separator is written only between items, so keys A, B and C print as "A, B, C" with
        // no trailing comma.
        for (final Iterator<SpaceOrderDescriptor> i =
            spacesKeysTraversalOrder.iterator(); i.hasNext();) {
          writer.print(i.next());
          if (i.hasNext()) {
            writer.print(", ");
          }
        }
      } else {
        final List<String> spacesKeysTraversalOrder =
            pageTraverserService.fetchSpaceKeys(spaceKeys);

        for (final Iterator<String> i = spacesKeysTraversalOrder.iterator(); i.hasNext();) {
          writer.print(i.next());
          if (i.hasNext()) {
            writer.print(", ");
          }
        }
      }
      writer.flush();
    };
    return Response.ok(stream).build();
  }
}
