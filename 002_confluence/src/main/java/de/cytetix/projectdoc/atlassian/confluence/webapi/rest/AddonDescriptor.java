/*
 * Looks up this add-on by its fixed plugin key and uses it to build REST responses that carry the
 * add-on's key and version. Each respondWith method starts a status builder, adds the plugin
 * details through apply, adds a message where one is given, and builds the response.
 * getPluginModel offers the same key and version as a separate model.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugins.rest.common.Status;

import javax.ws.rs.core.Response;

/**
 * Properties about the add-on.
 */
public class AddonDescriptor {
    // ********************************* Fields *********************************

    // --- constants ------------------------------------------------------

    /**
     * The plugin key.
     */
    private static final String KEY =
            "de.cytetix.atlassian.cytetix-projectdoc-toolbox";

    /**
     * Base path for the internal RESTful resources.
     */
    public static final String BASE_PATH = "/projectdoc-internal/";

    // --- members --------------------------------------------------------

    /**
     * Accesses plugin modules and information.
     */
    private final PluginAccessor pluginAccessor;

    // ****************************** Initializer *******************************

    /**
     * The default constructor for IoC.
     * 
     * @param pluginAccessor
     *            the plugin accessor for fetching information about the plugin.
     */
    public AddonDescriptor(final PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    // --- bean methods ---------------------------------------------------

    public Plugin getPlugin() {
        // Returns null when the plugin accessor knows no plugin with this key.
        return pluginAccessor.getPlugin(KEY);
    }

    // --- business -------------------------------------------------------

    public Status.StatusResponseBuilder apply(final Status.StatusResponseBuilder builder) {
        // The plugin is looked up again on every call; when it is not found, the builder is
        // returned without plugin details.
        final Plugin plugin = getPlugin();
        if (plugin != null) {
            final PluginInformation info = plugin.getPluginInformation();
            final String version = info.getVersion();
            // Adds key and version to the same builder, which is returned so callers can chain
            // calls such as message.
            builder.plugin(KEY, version);
        }

        return builder;
    }

    public Response respondWithBadRequest(final Throwable e) {
        // Only the exception's message is used, which may be null; the stack trace is not part of
        // the response.
        return respondWithBadRequest(e.getMessage());
    }

    /**
     * Answers 400 Bad Request with the plugin details and the given message.
     */
    public Response respondWithBadRequest(final String message) {
        final Status.StatusResponseBuilder builder = Status.badRequest();
        apply(builder).message(message);
        return builder.response();
    }

    /**
     * Answers 404 Not Found with the plugin details and no message.
     */
    public Response respondWithNotFound() {
        final Status.StatusResponseBuilder builder = Status.notFound();
        apply(builder);
        return builder.response();
    }

    /**
     * Answers 500 with the plugin details and the given message.
     */
    public Response respondWithInternalError(final String message) {
        final Status.StatusResponseBuilder builder = Status.error();
        apply(builder).message(message);
        return builder.response();
    }

    /**
     * Unlike the other methods, returns the JAX-RS response builder, so the caller can still add
     * to it before building.
     */
    public Response.ResponseBuilder respondWithInternalErrorBuilder(
            final Throwable e) {
        final Status.StatusResponseBuilder builder = Status.error();
        apply(builder).message(e.getMessage());
        return builder.responseBuilder();
    }

    /**
     * Returns null when the plugin cannot be found, so callers must handle a null model.
     */
    public Status.Plugin getPluginModel() {
        final Plugin plugin = getPlugin();
        if (plugin != null) {
            final PluginInformation info = plugin.getPluginInformation();
            final String version = info.getVersion();
            final Status.Plugin model = new Status.Plugin(KEY, version);
            return model;
        }

        return null;
    }
}
