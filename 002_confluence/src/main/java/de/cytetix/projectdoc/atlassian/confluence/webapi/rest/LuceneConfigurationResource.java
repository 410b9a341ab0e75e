package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;

import de.cytetix.projectdoc.atlassian.confluence.lucene.LuceneConfigurationService.LuceneRequestMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.RequestCacheProviderService;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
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
 * The resource to read and set the Lucene request mode.
 */
@Path("/lucene")
public class LuceneConfigurationResource
{
  // ********************************* Fields *********************************

  /**
   * The logger to dump messages to.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(LuceneConfigurationResource.class);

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
   * The representation of the current user.
   */
  private final ProjectdocUser user;

  /**
   * The service to access the request cache.
   */
  private final RequestCacheProviderService requestCacheProviderService;

  // ****************************** Initializer *******************************

  /**
   * Default constructor for dependency injection.
   *
   * @param addonDescriptor the add-on descriptor.
   * @param user the current user.
   * @param requestCacheProviderService the service to access the request
   *          cache.
   */
  public LuceneConfigurationResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user,
      final RequestCacheProviderService requestCacheProviderService)
  {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.requestCacheProviderService = requestCacheProviderService;
  }

  /**
   * A JSON POJO that carries the Lucene request mode.
   */
  public static class LuceneConfiguration
  {
    /**
     * Bean getter and setter are what the Jackson mapper uses, giving the JSON property
     * luceneRequestMode.
     */
    private LuceneRequestMode luceneRequestMode;

    public LuceneRequestMode getLuceneRequestMode()
    {
      return luceneRequestMode;
    }

    public void setLuceneRequestMode(
        final LuceneRequestMode luceneRequestMode)
    {
      this.luceneRequestMode = luceneRequestMode;
    }
  }

  /**
   * Returns the current Lucene request mode as JSON.
   *
   * @return the response with the current mode.
   */
  @GET
  @Path("/mode")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getLuceneRequestMode()
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start fetching Lucene Request Mode ...");
    }

    // Non-system-administrators get 404 rather than 403, so to them the endpoint looks absent.
    if (!user.isSystemAdministrator())
    {
      return addonDescriptor.respondWithNotFound();
    }

    try
    {
      // An IllegalArgumentException here is taken to mean the stored mode is not a valid value. It
      // is reported as 500 with the allowed values, not as a client error.
      final LuceneRequestMode currentMode =
          requestCacheProviderService.getLuceneRequestMode();
      final LuceneConfiguration luceneConfiguration =
          new LuceneConfiguration();
      luceneConfiguration.setLuceneRequestMode(currentMode);

      // Serialized explicitly to a string with the standard mapper, and the string becomes the
      // JSON response body.
      final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
      final String result = mapper.writeValueAsString(luceneConfiguration);
      return Response.ok(result).build();
    }
    catch (final IllegalArgumentException e)
    {
      final String message = "Lucene Request Mode is in an illegal state. "
          + "Please set it to one of the following values: "
          + "SINGLE or BATCH";
      if (LOG.isErrorEnabled())
      {
        LOG.error(message);
      }
      return addonDescriptor.respondWithInternalError(message);
    }
    catch (final IOException e)
    {
      return addonDescriptor.respondWithInternalError(
          "Internal error: Cannot access Lucene Configuration for the projectdoc Toolbox: "
              + e.getMessage());
    }
  }

  /**
   * Sets the Lucene request mode.
   *
   * @param value the new mode, SINGLE or BATCH.
   * @return the response object as outcome of this operation.
   */
  @PUT
  @Path("/mode")
  @ReadOnlyAccessAllowed
  public Response putProperty(@QueryParam("value") final String value)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start setting Lucene Request Mode ...");
    }

    // Same 404 for non-administrators as on the GET endpoint.
    if (!user.isSystemAdministrator())
    {
      return addonDescriptor.respondWithNotFound();
    }

    // Parsing and storing are kept in separate try blocks. Unparsable input then gives 400, while
    // a failure to store gives 500.
    final LuceneRequestMode newMode;
    try
    {
      newMode = LuceneRequestMode.fromRequestString(value);
    }
    catch (final RuntimeException e)
    {
      // The user-supplied value is passed through LoggingUtils.sanitize before being echoed, and
      // only the first element of the returned array is used.
      return addonDescriptor.respondWithBadRequest("The Lucene Request Mode"
          + " for the projectdoc Toolbox was '"
          + LoggingUtils.sanitize(value)[0] + "', but must be one of: "
          + "SINGLE or BATCH");
    }

    try
    {
      // Any RuntimeException while storing the mode yields 500 with the exception message
      // appended.
      requestCacheProviderService.setLuceneRequestMode(newMode);
      return Response.ok().build();
    }
    catch (final RuntimeException e)
    {
      return addonDescriptor.respondWithInternalError(
          "The Lucene Request Mode for the projectdoc Toolbox cannot be set:"
              + e.getMessage());
    }
  }

}
