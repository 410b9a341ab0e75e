package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.reindex.RefreshSpacesTask;
import de.cytetix.projectdoc.atlassian.confluence.admin.reindex.ReindexConfig;
import de.cytetix.projectdoc.atlassian.confluence.admin.reindex.ReindexService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.service.finder.ProjectdocSpaceReport;
import de.cytetix.projectdoc.atlassian.confluence.service.finder.SpaceFinderService;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.CacheRefreshConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.DocumentCacheRefreshService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.longrun.LongRunningTaskHtmlResponsePage;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.longrun.LongRunningTaskResult;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.longrun.ReindexRefreshSiteResponse;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.longrun.ReindexRefreshSiteToken;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The indexer resource provides entry points to reindex certain spaces.
 */
@Path("/indexer")
@ReadOnlyAccessAllowed
public class IndexerResource
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The logger to dump messages to.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(IndexerResource.class);

  // --- members --------------------------------------------------------------

  /**
   * The current request info.
   */
  @Context
  private UriInfo uriInfo;

  /**
   * The add-on descriptor.
   */
  private final AddonDescriptor addonDescriptor;

  /**
   * The reindex service to do the work.
   */
  private final ReindexService reindexService;

  /**
   * The service to look at the cache and perform tree traversals.
   */
  private final DocumentCacheRefreshService cacheRefreshService;

  /**
   * The confluence space manager.
   */
  private final SpaceManager spaceManager;

  /**
   * The page manager.
   */
  private final PageManager pageManager;

  /**
   * The user that executes the service to start.
   */
  private final ProjectdocUser user;

  /**
   * The manager to run tasks independent of the request (async).
   */
  private final LongRunningTaskManager longRunningTaskManager;

  /**
   * The service to find projectdoc spaces.
   */
  private final SpaceFinderService spaceFinder;

  // ****************************** Initializer *******************************

  /**
   * Default constructor for dependency injection.
   *
   * @param addonDescriptor the add-on descriptor.
   * @param reindexService the reindex service to do the work.
   * @param cacheRefreshService the service to look at the cache and perform
   *          tree traversals.
   * @param spaceManager the confluence space manager.
   * @param pageManager the page manager.
   * @param user the user that executes the service.
   * @param longRunningTaskManager the manager to run tasks independent of the
   *          request (async).
   * @param spaceFinder the service to find projectdoc spaces.
   */
  public IndexerResource(final AddonDescriptor addonDescriptor,
      final ReindexService reindexService,
      final DocumentCacheRefreshService cacheRefreshService,
      final SpaceManager spaceManager, final PageManager pageManager,
      final ProjectdocUser user,
      final LongRunningTaskManager longRunningTaskManager,
      final SpaceFinderService spaceFinder)
  {
    this.addonDescriptor = addonDescriptor;
    this.reindexService = reindexService;
    this.cacheRefreshService = cacheRefreshService;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.user = user;
    this.longRunningTaskManager = longRunningTaskManager;
    this.spaceFinder = spaceFinder;
  }

  /**
   * Reindexes the given spaces and then refreshes the document cache of
   * their pages.
   *
   * @param request the request object passed in by the framework.
   * @param spaceKeys a comma-separated list of space keys to update.
   * @param traverse the config value for the traversal.
   * @param refresh the config value for the page refresh.
   * @param reindex the reindex flag of the refresh config.
   * @param invalidateCache the cache invalidation flag of the refresh config.
   * @return a response with the started tasks, either as JSON or as an HTML
   *         progress page.
   */
  @POST
  @Path("/site")
  @PublicApi
  public Response site(@Context final HttpServletRequest request,
      @QueryParam("space-keys") final String spaceKeys,
      @QueryParam("traverse") final String traverse,
      @QueryParam("refresh") final String refresh,
      @QueryParam("reindex") final boolean reindex,
      @QueryParam("invalidate-cache") final boolean invalidateCache)
  {
    // A fresh builder per request, so no configuration is shared between calls.
    final ReindexConfig.Builder builder = ReindexConfig.Builder.a();

    // A blank or missing space-keys value becomes null, so no keys are set on the builder and the
    // builder's default applies. The same null is also handed to the refresh task.
    final String[] spaceKeysArray =
        StringUtils.isNotBlank(spaceKeys) ? Utils.splitByComma(spaceKeys)
            : null;

    if (spaceKeysArray != null)
    {
      builder.withSpaceKeys(spaceKeysArray);
    }

    return runSite(request, traverse, refresh, reindex, invalidateCache,
        builder, spaceKeysArray);
  }

  /**
   * Shared by the site and projectdoc-spaces endpoints. It starts a reindex task and then a cache
   * refresh task, and answers 202 with both task results.
   */
  private Response runSite(final HttpServletRequest request,
      final String traverse, final String refresh, final boolean reindex,
      final boolean invalidateCache, final ReindexConfig.Builder builder,
      final String[] spaceKeysArray)
  {
    // Tree mode is always forced on here. Neither caller offers a tree-mode parameter.
    builder.withTreeMode(true);

    final ReindexConfig config = builder.build();
    if (LOG.isDebugEnabled())
    {
      LOG.debug(config.getName());
    }

    // reindexSpaces never throws. A failure comes back as an error result, which is detected below
    // by its missing id.
    final LongRunningTaskResult reindexResult = reindexSpaces(config);
    if (reindexResult.getId() == null)
    {
      // If the reindex could not be started, no refresh task is started either.
      return addonDescriptor.respondWithInternalError("Cannot reindex spaces.");
    }

    // Then refresh the cache for the controlled update of pages.
    final CacheRefreshConfig refreshConfig =
        CacheRefreshConfig.fromString(traverse, refresh, reindex,
            invalidateCache);

    // The refresh task receives the reindex result as well as the space keys. The refresh is
    // therefore tied to the reindex task started just before.
    final RefreshSpacesTask task =
        new RefreshSpacesTask(user, refreshConfig, longRunningTaskManager,
            spaceManager, pageManager, cacheRefreshService, spaceKeysArray,
            reindexResult);
    final LongRunningTaskId refreshTaskId =
        longRunningTaskManager.startLongRunningTask(user.getUser(), task);
    // The refresh task id is wrapped as a success without a check. Only the reindex start is
    // tested for failure.
    final LongRunningTaskResult refreshResult =
        LongRunningTaskResult.success(refreshTaskId);
    final ReindexRefreshSiteToken entity =
        new ReindexRefreshSiteToken(reindexResult, refreshResult);

    // The HTML progress page is chosen if any one of three signals asks for XML. These are the
    // request Content-Type header, a path ending in ".xml", or a content-type query parameter
    // equal to "application/xml". Anything else gets JSON.
    final String xmlType = MediaType.APPLICATION_XML_TYPE.toString();
    if (xmlType.equals(request.getContentType())
        || (request.getPathInfo() != null
            && request.getPathInfo().endsWith(".xml"))
        || xmlType.equals(request.getParameter("content-type")))
    {
      // 202 Accepted, because both tasks run on after the response has been sent.
      return Response.status(Response.Status.ACCEPTED)
          .entity(LongRunningTaskHtmlResponsePage.createPage(uriInfo, entity))
          .build();
    }
    else
    {
      return Response.status(Response.Status.ACCEPTED)
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(ReindexRefreshSiteResponse.create(uriInfo, entity)).build();
    }
  }

  /**
   * Fetches all projectdoc spaces and reindexes and refreshes them
   * afterwards. The parameters for this execution are the same as for the
   * site update.
   *
   * @param request see {@link #site(HttpServletRequest, String, String, String, boolean, boolean)}
   *          .
   * @param traverse see {@link #site(HttpServletRequest, String, String, String, boolean, boolean)}
   *          .
   * @param refresh see {@link #site(HttpServletRequest, String, String, String, boolean, boolean)}
   *          .
   * @param reindex see {@link #site(HttpServletRequest, String, String, String, boolean, boolean)}
   *          .
   * @param invalidateCache see {@link #site(HttpServletRequest, String, String, String, boolean, boolean)}
   *          .
   * @return a response with the started tasks.
   */
  @POST
  @Path("/projectdoc-spaces")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @PublicApi
  public Response allProjectdocSpaces(@Context final HttpServletRequest request,
      @QueryParam("traverse") final String traverse,
      @QueryParam("refresh") final String refresh,
      @QueryParam("reindex") final boolean reindex,
      @QueryParam("invalidate-cache") final boolean invalidateCache)
  {
    final ReindexConfig.Builder builder = ReindexConfig.Builder.a();

    // The space finder needs a conversion context. One is created per call for the search.
    final ConversionContext conversionContext =
        CopyConversionContextHelper.createFrom();
    try
    {
      // Unlike site, the keys come from the finder rather than from the request.
      final List<String> projectdocSpaceKeys =
          spaceFinder.findProjectdocSpaceKeys(conversionContext);

      // An empty result gives a zero-length array, not null, so withSpaceKeys is always called on
      // this path.
      final String[] spaceKeysArray = projectdocSpaceKeys.toArray(new String[0]);
      builder.withSpaceKeys(spaceKeysArray);

      // Any RuntimeException, from the finder or from runSite, is caught below and answered with
      // 500 and its message.
      return runSite(request, traverse, refresh, reindex, invalidateCache,
          builder, spaceKeysArray);
    }
    catch (final RuntimeException e)
    {
      return addonDescriptor
          .respondWithInternalError("Cannot execute successfully: " + e.getMessage());
    }
  }

  /**
   * Triggers a reindex of the given spaces.
   *
   * @param spaceKeys a comma separated list of space keys to reindex. Left
   *          empty to reindex all.
   * @param treeMode specifies whether a tree mode run is intended or not.
   * @param bodyOnly {@code true} to switch off HTML, BODY etc. tags and just
   *          display success text; {@code false} to return a standard HTML
   *          page with long running task update mechanism.
   * @return the response object conveying to the user that the reindex process
   *         has been started.
   */
  @POST
  @Path("/spaces")
  @PublicApi
  public Response reindex(@QueryParam("space-keys") final String spaceKeys,
      @QueryParam("tree-mode") final boolean treeMode,
      @QueryParam("body-only") final boolean bodyOnly)
  {
    final ReindexConfig.Builder builder = ReindexConfig.Builder.a();

    // Same parsing as in site. Blank input leaves the builder without space keys.
    final String[] spaceKeysArray =
        StringUtils.isNotBlank(spaceKeys) ? Utils.splitByComma(spaceKeys)
            : null;

    if (spaceKeysArray != null)
    {
      builder.withSpaceKeys(spaceKeysArray);
    }
    // Here the caller decides tree mode, unlike runSite, which forces it on.
    builder.withTreeMode(treeMode);

    final ReindexConfig config = builder.build();
    if (LOG.isDebugEnabled())
    {
      LOG.debug(config.getName());
    }

    // A failed start is not turned into an error status. The error result is still rendered with
    // 202.
    final LongRunningTaskResult result = reindexSpaces(config);

    // bodyOnly picks a bare HTML fragment instead of the full progress page with its update
    // mechanism.
    return Response.status(Response.Status.ACCEPTED)
        .entity(bodyOnly
            ? LongRunningTaskHtmlResponsePage.createBody(uriInfo, result)
            : LongRunningTaskHtmlResponsePage.createPage(uriInfo, result))
        .build();
  }

  /**
   * Catches every exception from starting the task so the endpoints can still respond. The error
   * text carries the config's string form plus the exception message, and the result then has no
   * id.
   */
  private LongRunningTaskResult reindexSpaces(final ReindexConfig config)
  {
    try
    {
      final LongRunningTaskId taskId = reindexService.runSpacesTask(config);
      final LongRunningTaskResult result = LongRunningTaskResult.success(taskId);
      return result;
    }
    catch (final Exception e)
    {
      e.printStackTrace();
      return LongRunningTaskResult.error(config + ": " + e.getMessage());
    }
  }

  /**
   * Triggers a reindex for a list of selected page ids.
   *
   * @param pageIds a comma separated string of page ids.
   * @param treeMode specifies whether a tree mode run is intended or not.
   * @return a response conveying to the user that the reindex process has been
   *         started.
   */
  @POST
  @Path("/pages")
  @PublicApi
  public Response reindexPages(@QueryParam("page-ids") final String pageIds,
      @QueryParam("tree-mode") final boolean treeMode)
  {
    final ReindexConfig.Builder builder = ReindexConfig.Builder.a();

    // Checked before any builder call, so a missing or blank page-ids value is answered with 400.
    if (StringUtils.isBlank(pageIds))
    {
      return addonDescriptor
          .respondWithBadRequest("Parameter 'page-ids' is required to be provided.");
    }

    try
    {
      // An IllegalArgumentException from configuring or building is answered with 400 and its
      // message. Failures while starting the task are handled inside reindexPages instead.
      builder.withPageIds(pageIds).withTreeMode(treeMode);

      final ReindexConfig config = builder.build();
      if (LOG.isDebugEnabled())
      {
        LOG.debug(config.getName());
      }

      final LongRunningTaskResult result = reindexPages(config);
      return Response.status(Response.Status.ACCEPTED)
          .entity(LongRunningTaskHtmlResponsePage.createPage(uriInfo, result))
          .build();
    }
    catch (final IllegalArgumentException e)
    {
      return addonDescriptor.respondWithBadRequest(e.getMessage());
    }
  }

  /**
   * Same contract as reindexSpaces, but for page ids. It never throws and returns an error result
   * on any exception.
   */
  private LongRunningTaskResult reindexPages(final ReindexConfig config)
  {
    try
    {
      final LongRunningTaskId taskId = reindexService.runPagesTask(config);
      final LongRunningTaskResult result = LongRunningTaskResult.success(taskId);
      return result;
    }
    catch (final Exception e)
    {
      e.printStackTrace();
      return LongRunningTaskResult.error(config + ": " + e.getMessage());
    }
  }

  /**
   * Finds all spaces with at least one projectdoc document.
   *
   * @return a report on the spaces found.
   */
  @GET
  @Path("/find")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response findProjectdocSpaces()
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Start finding spaces with at least one projectdoc document ...");
    }

    // Same per-call conversion context as in allProjectdocSpaces.
    final ConversionContext conversionContext =
        CopyConversionContextHelper.createFrom();
    try
    {
      final ProjectdocSpaceReport projectdocSpaces =
          spaceFinder.fetchProjectdocSpaceReport(conversionContext);
      return Response.status(Response.Status.OK).entity(projectdocSpaces).build();
    }
    catch (final RuntimeException e)
    {
      // A RuntimeException from the finder yields 500 with the exception message appended.
      return addonDescriptor
          .respondWithInternalError("Cannot execute successfully: " + e.getMessage());
    }
  }
}
