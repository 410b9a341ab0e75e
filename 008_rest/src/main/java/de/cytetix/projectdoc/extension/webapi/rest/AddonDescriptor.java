/*
 * Builds REST status responses that carry this add-on's key and installed version. The plug-in is
 * looked up through the accessor by a fixed key, its key and version are stamped onto a status
 * builder, and an optional message is added. The response content type is then taken from the
 * request's media type when that can be read, falling back to JSON. Each respondWith method
 * follows the same order: create the status builder, apply the descriptor, add any message, then
 * set the type and build.
 */
package de.cytetix.projectdoc.extension.webapi.rest;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugins.rest.common.Status;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Method;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * Helper to fill in the descriptor of the add-on into the status body.
 */
public class AddonDescriptor
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final String KEY = "de.cytetix.atlassian.cytetix-projectdoc-webapi-extension";

  /**
   * Provides access to the plug-in descriptor in order to retrieve the version
   * of the plug-in.
   */
  private final PluginAccessor pluginAccessor;

  // ****************************** Initializer *******************************

  public AddonDescriptor(final PluginAccessor pluginAccessor)
  {
    this.pluginAccessor = pluginAccessor;
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  public Plugin getPlugin()
  {
    // May yield null when nothing is registered under the key; apply and getPluginModel check for
    // that and then leave the descriptor out.
    return pluginAccessor.getPlugin(KEY);
  }

  /**
   * Add descriptor information to the response.
   *
   * @param builder the builder to add information to.
   * @return the response builder to continue the process.
   */
  public Status.StatusResponseBuilder apply(
      final Status.StatusResponseBuilder builder)
  {
    final Plugin plugin = getPlugin();
    // Without a plug-in the builder is returned unchanged, so error responses can still be built,
    // just without plug-in information.
    if (plugin != null)
    {
      final PluginInformation info = plugin.getPluginInformation();
      final String version = info.getVersion();
      builder.plugin(KEY, version);
    }
    return builder;
  }

  public Response respondWithBadRequest(final Request request,
      final Throwable e)
  {
    // The exception's message becomes the response message; Throwable.getMessage may be null for
    // exceptions created without one.
    return respondWithBadRequest(request, e.getMessage());
  }

  public Response respondWithBadRequest(final Request request,
      final String message)
  {
    final Status.StatusResponseBuilder builder = Status.badRequest();
    // apply returns the builder it was given, so the message lands on the same builder that is
    // typed and built below.
    apply(builder).message(message);

    final Response response = provideContentType(request, builder);
    return response;
  }

  private Response.ResponseBuilder provideContentTypeBuilder(
      final Request request, final Status.StatusResponseBuilder builder)
  {
    final MediaType mediaType = calcContentType(request);
    // The media type is set on the status builder's underlying response builder, so the status
    // body is sent with the type derived from the request.
    return builder.responseBuilder().type(mediaType);
  }

  private Response provideContentType(final Request request,
      final Status.StatusResponseBuilder builder)
  {
    return provideContentTypeBuilder(request, builder).build();
  }

  public Response respondWithNotFound(final Request request)
  {
    final Status.StatusResponseBuilder builder = Status.notFound();
    // A not-found response carries only the descriptor, no message.
    apply(builder);

    final Response response = provideContentType(request, builder);
    return response;
  }

  public Response respondWithInternalError(final Request request,
      final String message)
  {
    final Status.StatusResponseBuilder builder = Status.error();
    apply(builder).message(message);

    final Response response = provideContentType(request, builder);
    return response;
  }

  public Response.ResponseBuilder respondWithInternalErrorBuilder(
      final Request request, final Throwable e)
  {
    final Status.StatusResponseBuilder builder = Status.error();
    apply(builder).message(e.getMessage());
    // Unlike respondWithInternalError, this returns the typed builder without calling build,
    // leaving the build step to the caller.
    return provideContentTypeBuilder(request, builder);
  }

  public Status.Plugin getPluginModel()
  {
    final Plugin plugin = getPlugin();
    if (plugin != null)
    {
      final PluginInformation info = plugin.getPluginInformation();
      final String version = info.getVersion();

      final Status.Plugin model = new Status.Plugin(AddonDescriptor.KEY,
          version);
      return model;
    }

    // Null here means no plug-in was found under the key.
    return null;
  }

  @SuppressFBWarnings(value =
  { "REC_CATCH_EXCEPTION" })
  private static MediaType calcContentType(final Request request)
  {
    try
    {
      if (request != null)
      {
        // The Request interface is not asked directly; a public no-argument getMediaType is looked
        // up on the request's runtime class by reflection.
        final Class<?> requestType = request.getClass();
        final Method getMediaType = requestType.getMethod("getMediaType");
        // A missing method, a failing invocation or a result that is not a MediaType all end in
        // the catch below; a null returned by the method is passed on as is.
        final MediaType mediaType = (MediaType) getMediaType.invoke(request);
        return mediaType;
      }
    }
    catch (final Exception e)
    {
      // the retrieval of a media type is on best-effort basis.
    }

    // Reached for a null request or any failure above, so the default is application/json.
    return MediaType.APPLICATION_JSON_TYPE;
  }
}
