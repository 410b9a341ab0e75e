/*
 * Exposes a page's cached projectdoc document as JSON and triggers a refresh of document caches
 * for a page tree. Both endpoints require the page to exist and be visible to the current user;
 * otherwise they answer not-found through addonDescriptor. The refresh endpoint parses its query
 * options into a CacheRefreshConfig and passes it with the root page to cacheRefreshService. It
 * then echoes the root id and config back as JSON.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.CacheRefreshConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.DocumentCacheRefreshService;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource to support the AJS actions to update caches.
 */
@Path("/caches/document")
public class CacheResource
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(CacheResource.class);

  // --- members --------------------------------------------------------------

  @Context
  private UriInfo uriInfo;

  private final AddonDescriptor addonDescriptor;
  private final ProjectdocUser user;
  private final PageManager pageManager;
  private final DocumentCacheRefreshService cacheRefreshService;

  // **************************** Initialization ******************************

  public CacheResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user, final PageManager pageManager,
      final DocumentCacheRefreshService cacheRefreshService)
  {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.pageManager = pageManager;
    this.cacheRefreshService = cacheRefreshService;
  }

  // ****************************** Inner Classes *****************************

  private static final class RefreshResponse
  {
    /**
     * Response payload for a successful refresh; it pairs the requested root page id with the
     * configuration that was actually applied.
     */
    private final long rootPageId;
    private final CacheRefreshConfig config;

    private RefreshResponse(final long rootPageId,
        final CacheRefreshConfig config)
    {
      this.rootPageId = rootPageId;
      this.config = config;
    }

    public long getRootPageId()
    {
      return rootPageId;
    }

    public CacheRefreshConfig getConfig()
    {
      return config;
    }
  }

  // ********************************** API ***********************************

  // --- get --------------------------------------------------------------

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{pageId}")
  public Response getCachedPageData(@PathParam("pageId") final long pageId)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start fetching cached information for page: " + pageId);
    }

    final Page page = pageManager.getPage(pageId);
    if (page == null || !user.hasPermissionsToView(page))
    {
      return addonDescriptor.respondWithNotFound();
    }

    // The document comes from the thread-local request cache keyed by page id, not from
    // pageManager; the page lookup above only serves the existence and permission check.
    final ProjectdocDocument document = RequestThreadLocal.getFromCache(pageId);

    // A field-based mapper is used here, while the refresh response uses the standard mapper.
    final ObjectMapper mapper = JsonMapperUtils.createFieldMapper();
    try
    {
      final String result = mapper.writeValueAsString(document);
      return Response.ok(result).build();
    }
    catch (final IOException e)
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error("Cannot fetch cached projectdoc document data.", e);
      }
      // Only serialization failure is caught here; the cause is logged and the client gets a fixed
      // message.
      return addonDescriptor.respondWithInternalError(
          "Internal error: Cannot fetch cache data.");
    }
  }

  /**
   * ReadOnlyAccessAllowed lets this POST run while Confluence is in read-only mode.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{pageId}")
  @ReadOnlyAccessAllowed
  public Response refresh(@PathParam("pageId") final long pageId,
      @QueryParam("traverse") final String traverse,
      @QueryParam("refresh") final String refresh,
      @QueryParam("reindex") final boolean reindex,
      @QueryParam("invalidateCache") final boolean invalidateCache)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Start refreshing cached information for tree rooted at " + pageId
              + ".");
    }

    final Page rootPage = pageManager.getPage(pageId);
    if (rootPage == null || !user.hasPermissionsToView(rootPage))
    {
      return addonDescriptor.respondWithNotFound();
    }

    try
    {
      // An IllegalArgumentException from parsing the options or from the refresh becomes a 400
      // with its message. Any other exception, including a JSON failure, is logged and becomes a
      // 500.
      final CacheRefreshConfig config = CacheRefreshConfig.fromString(traverse,
          refresh, reindex, invalidateCache);
      cacheRefreshService.refreshTree(config, rootPage);
      final RefreshResponse entity = new RefreshResponse(pageId, config);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Refresh successful for {} using {}.", entity.getRootPageId(),
            entity.getConfig());
      }
      final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
      final String result = mapper.writeValueAsString(entity);
      return Response.ok(result).build();
    }
    catch (final IllegalArgumentException e)
    {
      return addonDescriptor
          .respondWithBadRequest("Bad request: " + e.getMessage());
    }
    catch (final Exception e)
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error("Cannot refresh document cache for root page with ID " + pageId + ".",
            e);
      }
      return addonDescriptor.respondWithInternalError(
          "Internal error: Cannot refresh document cache for root page with ID " + pageId + ".");
    }
  }

  // -------------------------------------------------------------------------
}
