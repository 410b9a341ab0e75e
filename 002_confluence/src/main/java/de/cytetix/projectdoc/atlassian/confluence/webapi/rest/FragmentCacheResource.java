/*
 * Lets a Confluence system administrator read, as JSON, every page fragment the fragments service
 * returns. The remote user is looked up from the request through the SAL user manager. Anyone
 * else, including anonymous callers, gets 403 Forbidden with no body, and a serialization failure
 * gets the add-on's internal-error response.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragment;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP REST interface to allow querying page fragment cache state.
 */
@Path("/caches/fragments")
public class FragmentCacheResource
{
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(FragmentCacheResource.class);

  // --- members --------------------------------------------------------------

  @Context
  private UriInfo uriInfo;

  private final AddonDescriptor addonDescriptor;
  private final UserManager userManager;
  private final ProjectdocPageFragmentsService fragmentsService;

  // ****************************** Inner Classes *****************************

  public static class PageFragmentsReport
  {
    /**
     * Serialized through its getter as the report's single JSON property "pageFragments".
     */
    private Collection<PageFragment> pageFragments;

    /**
     * Leaves the collection null; the resource itself uses only the other constructor.
     */
    public PageFragmentsReport()
    {
    }

    public PageFragmentsReport(final Collection<PageFragment> pageFragments)
    {
      this.pageFragments = pageFragments;
    }

    public Collection<PageFragment> getPageFragments()
    {
      return pageFragments;
    }
  }

  // ***************************** Initialization *****************************

  public FragmentCacheResource(final AddonDescriptor addonDescriptor,
      final UserManager userManager,
      final ProjectdocPageFragmentsService fragmentsService)
  {
    this.addonDescriptor = addonDescriptor;
    this.userManager = userManager;
    this.fragmentsService = fragmentsService;
  }

  // ******************************** Methods *********************************

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getCachedPageData(@Context final HttpServletRequest request)
  {
    final UserKey userKey = userManager.getRemoteUserKey(request);
    // A null key means no logged-in user, so isSystemAdmin is never called for anonymous requests.
    if (userKey != null && userManager.isSystemAdmin(userKey))
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Start fetching cached page fragments.");
      }

      final Collection<PageFragment> pageFragments = fragmentsService
          .getAllPageFragments();

      // The service's collection is wrapped as it is, with no filtering or sorting.
      final PageFragmentsReport pageFragmentsReport = new PageFragmentsReport(
          pageFragments);
      final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
      try
      {
        final String result = mapper.writeValueAsString(pageFragmentsReport);
        return Response.ok(result).build();
      }
      catch (final IOException e)
      {
        if (LOG.isErrorEnabled())
        {
          LOG.error("Cannot fetch cached page fragment data.", e);
        }

        return addonDescriptor
            .respondWithInternalError("Internal error: Cannot fetch page fragment data.");
      }
    }
    else
    {
      // Non-admins get a bare 403 with no message body, unlike the other failures here, which go
      // through the add-on descriptor.
      return Response.status(Response.Status.FORBIDDEN).build();
    }
  }
}
