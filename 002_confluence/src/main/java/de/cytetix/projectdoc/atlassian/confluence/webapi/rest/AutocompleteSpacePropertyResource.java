/*
 * Lists the names of a space's properties for autocomplete as Select2 JSON. getNames finds the
 * space key, either straight from the space-key parameter or from the space of the page given by
 * page-id. It then reads the property names through a SpaceAdminConsole and keeps those that
 * contain the term. Unauthenticated callers, and pages that are missing or not viewable, get a
 * not-found response. A request with neither identifier gets a bad-request response.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.select2.Select2Result;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Autocompletion for space property names.
 */
@Path("/autocomplete-space-property")
public class AutocompleteSpacePropertyResource
{
  // ********************************* Constants *********************************

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(AutocompleteSpacePropertyResource.class);

  // ***************************** Inject Parameters *****************************

  /**
   * The context info of the current request.
   */
  @Context
  private UriInfo uriInfo;

  // ********************************* Fields ************************************

  /**
   * Provides descriptor related information.
   */
  private final AddonDescriptor addonDescriptor;

  /**
   * User related information.
   */
  private final ProjectdocUser user;

  /**
   * Generic access to space information and properties.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Used to fetch a page.
   */
  private final PageManager pageManager;

  // ******************************* Constructors ********************************

  /**
   * Default constructor for the injection framework.
   *
   * @param addonDescriptor
   *          provides descriptor related information.
   * @param user
   *          user related information.
   * @param spaceAdminCenter
   *          generic access to space information and properties.
   * @param pageManager
   *          used to fetch a page.
   */
  public AutocompleteSpacePropertyResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user, final SpaceAdminCenter spaceAdminCenter,
      final PageManager pageManager)
  {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.spaceAdminCenter = spaceAdminCenter;
    this.pageManager = pageManager;
  }

  // ********************************** Methods **********************************

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @SuppressFBWarnings(value = "SECCRLFLOG", justification = "Sanitized!")
  public Response getNames(@QueryParam("term") final String term,
      @QueryParam("page-id") final Long pageId,
      @QueryParam("space-key") final String spaceKey)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start fetching space property names for page with ID '{}'.", pageId);
    }

    if (!user.isAuthenticated())
    {
      return addonDescriptor.respondWithNotFound();
    }

    // A space key made only of whitespace counts as missing. When both a space key and a page ID
    // are given, the space key wins and the page is never loaded.
    final boolean hasSpaceKey = StringUtils.isNotBlank(spaceKey);
    if (pageId == null && !hasSpaceKey)
    {
      return addonDescriptor
          .respondWithBadRequest("Page ID or space key is required for fetching space property names for autocomplete.");
    }

    final String resolvedSpaceKey;
    if (!hasSpaceKey)
    {
      // The page lookup and its view-permission check only run when no space key was given.
      final Page page = pageManager.getPage(pageId);
      if (page == null || !user.hasPermissionsToView(page))
      {
        return addonDescriptor.respondWithNotFound();
      }

      resolvedSpaceKey = page.getSpaceKey();
    }
    else
    {
      resolvedSpaceKey = spaceKey;
    }

    // The console is created before the try block, so an exception from createConsoleFor is not
    // handled by the catch below.
    final SpaceAdminConsole console = spaceAdminCenter
        .createConsoleFor(resolvedSpaceKey);

    try
    {
      // A blank or null term matches every name. Otherwise the match is a case-insensitive
      // substring test, so the term "own" keeps both "Owner" and "Document-Owner".
      final boolean allowAll = StringUtils.isBlank(term);
      final List<String> names = new ArrayList<String>();
      for (final String spacePropertyName : console.getPropertyNames())
      {
        if (allowAll
            || StringUtils.containsIgnoreCase(spacePropertyName, term))
        {
          names.add(spacePropertyName);
        }
      }
      // forTags receives the term and the list that is already filtered, in the order
      // getPropertyNames returned it.
      final Select2Result result = Select2Result.forTags(term, names);

      final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
      final String json = mapper.writeValueAsString(result);
      return Response.ok(json).build();
    }
    catch (final Exception e)
    {
      // Any exception from listing the names or from serializing them is logged with its stack
      // trace and answered with an internal-error response.
      LOG.error("Cannot fetch space property names for space " + spaceKey + ": "
          + e.getMessage(), e);
      return addonDescriptor.respondWithInternalError(
          "Failed fetching space property names for space " + spaceKey + ".");
    }
  }
}
