/*
 * Offers REST endpoints under "/admin" to read and store the add-on configuration and its feature
 * switches. Reads need only a logged-in user, while writes require a system administrator. Storing
 * features writes each value into the global plugin settings inside one transaction. The two
 * static helpers read a stored setting back as a long or a string, with a default as fallback.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.Configuration;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.Features;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("/admin")
public class AdminResource {

  private final UserManager userManager;
  private final PluginSettingsFactory pluginSettingsFactory;
  private final TransactionTemplate transactionTemplate;
  private final FeaturesService featuresService;

  /**
   * All four services are injected through the constructor; the resource keeps no other state
   * between requests.
   */
  public AdminResource(final UserManager userManager,
      final PluginSettingsFactory pluginSettingsFactory,
      final TransactionTemplate transactionTemplate,
      final FeaturesService featuresService) {
    this.userManager = userManager;
    this.pluginSettingsFactory = pluginSettingsFactory;
    this.transactionTemplate = transactionTemplate;
    this.featuresService = featuresService;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/configuration")
  public Response listConfiguration(@Context HttpServletRequest request) {
    // Only checks that the request comes from a logged-in user; reading needs no admin right.
    final UserKey userKey = userManager.getRemoteUserKey(request);
    if (userKey == null) {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    // The response body is a newly created Configuration object, not one read from the plugin
    // settings.
    return Response.ok(new Configuration()).build();
  }

  /**
   * The annotation lets this write endpoint run even while Confluence is in read-only access mode.
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Path("/configuration")
  @ReadOnlyAccessAllowed
  public Response storeConfiguration(final Configuration configuration,
      @Context HttpServletRequest request) {
    // A system administrator gets 204 No Content; anonymous callers and all other users get 401.
    final UserKey userKey = userManager.getRemoteUserKey(request);
    if (userKey != null && userManager.isSystemAdmin(userKey)) {
      return Response.noContent().build();
    }
    return Response.status(Status.UNAUTHORIZED).build();
  }

  /**
   * Parses a stored string into a long; a missing value, a value of another type, or text that
   * does not parse all yield the default. For example "42" gives 42, while "4.2" gives
   * defaultValue.
   */
  public static long getAsLong(final PluginSettings settings, final String key,
      final long defaultValue) {
    final Object valueObject = settings.get(key);
    if (valueObject instanceof String) {
      try {
        return Long.parseLong((String) valueObject);
      } catch (final NumberFormatException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  /**
   * Returns a stored string as is, turns any other non-null stored object into its toString form,
   * and uses the default only when nothing is stored under the key.
   */
  public static String getAsString(final PluginSettings settings,
      final String key, final String defaultValue) {
    final Object valueObject = settings.get(key);
    if (valueObject instanceof String) {
      return (String) valueObject;
    }
    if (valueObject != null) {
      return valueObject.toString();
    }
    return defaultValue;
  }

  // ----------------------------------------------------------------------------
  // FEATURES
  // ----------------------------------------------------------------------------

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/features")
  public Response listFeatures(@Context HttpServletRequest request) {
    // As with the configuration, any logged-in user may read the features.
    final UserKey userKey = userManager.getRemoteUserKey(request);
    if (userKey == null) {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    // Reading is delegated to FeaturesService rather than done here.
    return Response.ok(featuresService.fetchFeatures()).build();
  }

  /**
   * Same annotation as storeConfiguration, so features can be saved in read-only access mode as
   * well.
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Path("/features")
  @ReadOnlyAccessAllowed
  public Response storeFeatures(final Features features,
      @Context HttpServletRequest request) {
    // Only a system administrator reaches the store step; everyone else gets 401 and nothing is
    // written.
    final UserKey userKey = userManager.getRemoteUserKey(request);
    if (userKey != null && userManager.isSystemAdmin(userKey)) {
      // All settings for one save are written within this single transaction callback.
      transactionTemplate.execute(() -> {
        final PluginSettings pluginSettings =
            pluginSettingsFactory.createGlobalSettings();
        // Flags are converted with Objects.toString and a null default, so a flag the client left
        // unset is passed as null rather than the text "null"; under the SAL settings contract a
        // null value removes the stored key.
        pluginSettings.put("use-autocomplete",
            Objects.toString(features.getUseAutocomplete(), null));
        pluginSettings.put("use-autocomplete-macro-parameter-panel", Objects
            .toString(features.getUseAutocompleteMacroParameterPanel(), null));
        pluginSettings.put("force-ad-hoc-taxonomies",
            Objects.toString(features.getForceAdHocTaxonomies(), null));

        pluginSettings.put("use-section-expander",
            Objects.toString(features.getUseSectionExpander(), null));
        // Group and macro lists are stored as Features returns them, without string conversion.
        pluginSettings.put("section-expander-groups",
            features.getSectionExpanderGroups());
        pluginSettings.put("section-expander-macros",
            features.getSectionExpanderMacros());

        pluginSettings.put("use-section-navigation",
            Objects.toString(features.getUseSectionNavigation(), null));
        pluginSettings.put("section-navigation-groups",
            features.getSectionNavigationGroups());

        pluginSettings.put("use-editor-dynamic-content",
            Objects.toString(features.getUseEditorDynamicContent(), null));
        pluginSettings.put("editor-dynamic-content-groups",
            features.getEditorDynamicContentGroups());
        pluginSettings.put("editor-dynamic-content-macros",
            features.getEditorDynamicContentMacros());
        pluginSettings.put("editor-dynamic-content-show-macro",
            Objects.toString(features.getEditorDynamicContentShowMacro(), null));
        pluginSettings.put("editor-dynamic-content-show-content", Objects
            .toString(features.getEditorDynamicContentShowContent(), null));

        pluginSettings.put("use-section-collapse",
            Objects.toString(features.getUseSectionCollapse(), null));
        pluginSettings.put("section-collapse-groups",
            features.getSectionCollapseGroups());

        pluginSettings.put("use-verbose-client-logging",
            Objects.toString(features.getUseVerboseClientLogging(), null));
        pluginSettings.put("verbose-client-logging-groups",
            features.getVerboseClientLoggingGroups());
        // The getter and the key differ in name: getClientLoggingModules supplies
        // "verbose-client-logging-modules".
        pluginSettings.put("verbose-client-logging-modules",
            features.getClientLoggingModules());

        // The callback has to return a value; null is returned because nothing is needed after the
        // writes.
        return null;
      });
      // 204 No Content after the save; the response has no body.
      return Response.noContent().build();
    }
    return Response.status(Status.UNAUTHORIZED).build();
  }
}
