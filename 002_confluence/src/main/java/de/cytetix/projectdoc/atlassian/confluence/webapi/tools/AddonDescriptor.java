/*
 * Adds this add-on's plugin key and version to REST status responses, and builds bad-request,
 * not-found and internal-error responses from them. The plugin accessor must be set before any
 * other method is called, as every lookup goes through it. When the accessor finds no plugin for
 * the key, responses carry no plugin entry and the plugin model is null.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.tools;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugins.rest.common.Status;

import javax.ws.rs.core.Response;

public class AddonDescriptor
{
  private static final String KEY = "de.cytetix.atlassian.cytetix-projectdoc-webapi-extension";

  private PluginAccessor pluginAccessor;

  public void setPluginAccessor(PluginAccessor pluginAccessor)
  {
    this.pluginAccessor = pluginAccessor;
  }

  public Plugin getPlugin()
  {
    return pluginAccessor.getPlugin(KEY);
  }

  public Status.StatusResponseBuilder apply(
      Status.StatusResponseBuilder builder)
  {
    final Plugin plugin = getPlugin();
    if (plugin != null)
    {
      final PluginInformation info = plugin.getPluginInformation();
      final String version = info.getVersion();
      builder.plugin(KEY, version);
    }
    return builder;
  }

  /**
   * Uses the exception's message, which may be null.
   */
  public Response respondWithBadRequest(Throwable e)
  {
    return respondWithBadRequest(e.getMessage());
  }

  public Response respondWithBadRequest(String message)
  {
    final Status.StatusResponseBuilder builder = Status.badRequest();
    // apply returns the same builder it was given, so the message is set on the builder that
    // produces the response.
    apply(builder).message(message);
    return builder.response();
  }

  public Response respondWithNotFound()
  {
    final Status.StatusResponseBuilder builder = Status.notFound();
    apply(builder);
    return builder.response();
  }

  public Response respondWithInternalError(String message)
  {
    final Status.StatusResponseBuilder builder = Status.error();
    apply(builder).message(message);
    return builder.response();
  }

  public Response.ResponseBuilder respondWithInternalErrorBuilder(
      Throwable e)
  {
    final Status.StatusResponseBuilder builder = Status.error();
    apply(builder).message(e.getMessage());
    return builder.responseBuilder();
  }

  /**
   * Returns null when no plugin is found for the key.
   */
  public Status.Plugin getPluginModel()
  {
    final Plugin plugin = getPlugin();
    if (plugin != null)
    {
      final PluginInformation info = plugin.getPluginInformation();
      final String version = info.getVersion();
      final Status.Plugin model = new Status.Plugin(KEY, version);
      return model;
    }
    else
    {
      return null;
    }
  }
}
