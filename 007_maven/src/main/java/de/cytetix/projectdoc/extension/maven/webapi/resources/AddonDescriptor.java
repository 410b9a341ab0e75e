/*
 * Builds JAX-RS status responses tagged with this add-on's plugin key and installed version,
 * looked up through the PluginAccessor on each call. Every respondWith method creates a status
 * builder and lets apply add the plugin entry. It then sets a message where one is given and
 * builds the response.
 */
package de.cytetix.projectdoc.extension.maven.webapi.resources;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugins.rest.common.Status;

import javax.ws.rs.core.Response;

/**
 * The core descriptor of the ProjectDoc addon.
 */
public class AddonDescriptor {
  private static final String KEY = "de.cytetix.atlassian.cytetix-projectdoc-maven-extension";

  private final PluginAccessor pluginAccessor;

  public AddonDescriptor(final PluginAccessor pluginAccessor) {
    this.pluginAccessor = pluginAccessor;
  }

  public Plugin getPlugin() {
    return pluginAccessor.getPlugin(KEY);
  }

  public Status.StatusResponseBuilder apply(
      final Status.StatusResponseBuilder builder) {
    final Plugin plugin = getPlugin();
    // When no plugin is found under KEY, the builder is returned without a plugin entry instead of
    // failing.
    if (plugin != null) {
      final PluginInformation info = plugin.getPluginInformation();
      final String version = info.getVersion();
      builder.plugin(KEY, version);
    }

    return builder;
  }

  public Response respondWithBadRequest(final Throwable e) {
    return respondWithBadRequest(e.getMessage());
  }

  public Response respondWithBadRequest(final String message) {
    final Status.StatusResponseBuilder builder = Status.badRequest();
    // apply returns the same builder it was given, so the message set here is part of the response
    // built on the next line.
    apply(builder).message(message);
    return builder.response();
  }

  public Response respondWithForbidden(final String message) {
    final Status.StatusResponseBuilder builder = Status.forbidden();
    apply(builder).message(message);
    return builder.response();
  }

  public Response respondWithNotFound() {
    final Status.StatusResponseBuilder builder = Status.notFound();
    apply(builder);
    return builder.response();
  }

  public Response respondWithInternalError(final String message) {
    final Status.StatusResponseBuilder builder = Status.error();
    apply(builder).message(message);
    return builder.response();
  }

  /**
   * Returns the unbuilt builder so callers can still adjust it before calling build, as the import
   * resource does.
   */
  public Response.ResponseBuilder respondWithInternalErrorBuilder(final Throwable e) {
    final Status.StatusResponseBuilder builder = Status.error();
    apply(builder).message(e.getMessage());
    return builder.responseBuilder();
  }

  public Status.Plugin getPluginModel() {
    final Plugin plugin = getPlugin();
    if (plugin != null) {
      final PluginInformation info = plugin.getPluginInformation();
      final String version = info.getVersion();
      final Status.Plugin model = new Status.Plugin(KEY, version);
      return model;
    }

    // Null signals that no plugin is installed under KEY.
    return null;
  }
}
