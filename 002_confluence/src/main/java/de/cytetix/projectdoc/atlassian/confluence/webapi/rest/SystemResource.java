package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;

import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store.ProjectdocPageFragmentCacheService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.TranslationService;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.model.SystemProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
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
 * The system resource to mediate the applications configuration.
 */
@Path("/system")
public class SystemResource
{
  // ********************************* Constants ********************************

  public static final String SYSTEM_PROPERTY_NAME_PREFIX =
      "de.cytetix.projectdoc.";

  // ********************************** Fields **********************************

  /**
   * The Logger used throughout this class
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(SystemResource.class);

  /**
   * Injected by JAX-RS for each request; the constructor never sets it.
   */
  @Context
  private UriInfo uriInfo;

  private final AddonDescriptor addonDescriptor;

  private final ProjectdocUser user;
  private final ProjectdocPageFragmentCacheService pageFragmentCacheService;

  private final SettingsManager settingsManager;

  private final TranslationService translationService;

  private static final String PAGE_TIMEOUT = "pageTimeout";

  /**
   * Whitelist of global setting names the settings endpoints accept; any other name gets a bad
   * request before the global settings are read.
   */
  private static final Set<String> ALLOWED_SETTINGS;
  static
  {
    final Set<String> set = new HashSet<>();
    set.add(PAGE_TIMEOUT);
    // Wrapped read-only so the whitelist cannot grow after class initialization.
    ALLOWED_SETTINGS = Collections.unmodifiableSet(set);
  }

  // ****************************** Initialization ******************************

  public SystemResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user,
      final ProjectdocPageFragmentCacheService pageFragmentCacheService,
      final SettingsManager settingsManager,
      TranslationService translationService)
  {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.pageFragmentCacheService = pageFragmentCacheService;
    this.settingsManager = settingsManager;
    this.translationService = translationService;
  }

  // ********************************* Methods **********************************

  // --- get -------------------------------------------------------------------

  /**
   * Fetches all system properties that are used by the projectdoc Toolbox.
   *
   * @return all system properties configured and used by the projectdoc
   *         Toolbox.
   */
  @GET
  @Path("/properties")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getProperties()
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start fetching system properties ...");
    }

    // Non-administrators get not found rather than forbidden, so the endpoint does not reveal that
    // it exists.
    if (!user.isSystemAdministrator())
    {
      return addonDescriptor.respondWithNotFound();
    }

    final Properties systemProperties = System.getProperties();
    // A TreeSet keeps the JSON output ordered by SystemProperty's natural ordering, so
    // SystemProperty must be Comparable or the first add throws ClassCastException.
    final Set<SystemProperty> projectdocSystemProperties = new TreeSet<>();

    // stringPropertyNames skips entries whose key or value is not a String, so such entries are
    // never listed.
    for (final String name : systemProperties.stringPropertyNames())
    {
      // Only names under the projectdoc prefix are exposed; other JVM properties stay hidden from
      // this endpoint.
      if (name.startsWith(SYSTEM_PROPERTY_NAME_PREFIX))
      {
        final String value = systemProperties.getProperty(name);
        final SystemProperty property = new SystemProperty(name, value);
        projectdocSystemProperties.add(property);
      }
    }

    final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
    try
    {
      final String result = mapper.writeValueAsString(projectdocSystemProperties);
      return Response.ok(result).build();
    }
    catch (final IOException e)
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error(
            "Cannot fetch system properties for the projectdoc Toolbox.", e);
      }

      return addonDescriptor.respondWithInternalError(
          "Internal error: Cannot fetch system properties for the projectdoc Toolbox.");
    }
  }

  /**
   * Fetches the system property referenced by the provided name that is used
   * by the projectdoc Toolbox.
   *
   * @param name
   *          the name of the property.
   * @return a JSON object containing the property name and value.
   */
  @GET
  @Path("/properties/{name}")
  public Response getProperty(@PathParam("name")
  final String name)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Get system property ...");
    }

    // Same not found reply for non-administrators as the list endpoint.
    if (!user.isSystemAdministrator())
    {
      return addonDescriptor.respondWithNotFound();
    }

    // The name must pass the encoding check and carry the prefix, so this endpoint cannot read
    // arbitrary JVM properties.
    if (EncodingUtils.isSafe(name)
        && name.startsWith(SYSTEM_PROPERTY_NAME_PREFIX))
    {
      try
      {
        // An unset property yields a null value, and the response still carries the name with
        // status ok.
        final String value = System.getProperty(name);
        final SystemProperty property = new SystemProperty(name, value);
        return Response.ok(property).build();
      }
      catch (final RuntimeException e)
      {
        return addonDescriptor.respondWithInternalError(
            "Internal error: Cannot get system property '" + name + "': "
                + e.getMessage());
      }
    }
    else
    {
      return addonDescriptor.respondWithBadRequest(
          "Not a property controlled by the projectdoc Toolbox. "
              + "Property name must be prefixed with '"
              + SYSTEM_PROPERTY_NAME_PREFIX + "'.");
    }
  }

  /**
   * Removing a property. On success a JSON object containing the property name
   * and the removed value is returned.
   *
   * @param name
   *          the name of the property.
   * @return a JSON object containing the property name and the removed value.
   */
  @DELETE
  @Path("/properties/{name}")
  public Response removeProperty(@PathParam("name")
  final String name)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Delete system property ...");
    }

    if (!user.isSystemAdministrator())
    {
      return addonDescriptor.respondWithNotFound();
    }

    if (EncodingUtils.isSafe(name)
        && name.startsWith(SYSTEM_PROPERTY_NAME_PREFIX))
    {
      try
      {
        // clearProperty returns the previous value, or null if the property was unset, so deleting
        // a missing property still answers ok.
        final String value = System.clearProperty(name);
        final SystemProperty property = new SystemProperty(name, value);
        return Response.ok(property).build();
      }
      catch (final RuntimeException e)
      {
        return addonDescriptor.respondWithInternalError(
            "Internal error: Cannot delete system property '" + name + "': "
                + e.getMessage());
      }
    }
    else
    {
      return addonDescriptor.respondWithBadRequest(
          "Not a property controlled by the projectdoc Toolbox. "
              + "Property name must be prefixed with '"
              + SYSTEM_PROPERTY_NAME_PREFIX + "'.");
    }
  }

  // --- put -------------------------------------------------------------------

  /**
   * Updating or setting a property. On success a JSON object containing the
   * property name and value is returned.
   *
   * @param name
   *          the name of the property.
   * @param value
   *          the value of the property.
   * @return a JSON object containing the property name and value.
   */
  @PUT
  @Path("/properties/{name}/{value}")
  @ReadOnlyAccessAllowed
  public Response putProperty(@PathParam("name")
  final String name, @PathParam("value")
  final String value)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Set system property ...");
    }

    if (!user.isSystemAdministrator())
    {
      return addonDescriptor.respondWithNotFound();
    }

    // Writes are held to the projectdoc prefix, as with reads and deletes.
    if (EncodingUtils.isSafe(name)
        && name.startsWith(SYSTEM_PROPERTY_NAME_PREFIX))
    {
      try
      {
        // The property is set before the services reconfigure, because processServices reads the
        // new value from the system properties.
        System.setProperty(name, value);
      }
      catch (final RuntimeException e)
      {
        return addonDescriptor.respondWithInternalError(
            "Internal error: Cannot set system property '" + name + "' to '"
                + value + "': " + e.getMessage());
      }

      // A reconfiguration failure is reported separately because the property stays set even when
      // the dependent service cannot apply it.
      try
      {
        processServices(name);
        final SystemProperty property = new SystemProperty(name, value);
        return Response.ok(property).build();
      }
      catch (final RuntimeException e)
      {
        return addonDescriptor.respondWithInternalError(
            "Internal error: System property '" + name + "' has been set to '"
                + value
                + "' successfully, but system failed to reconfigure upon the new value: "
                + e.getMessage());
      }
    }
    else
    {
      return addonDescriptor.respondWithBadRequest(
          new StringBuilder().append("The property identified by '")
              .append(name).append("' is not a property controlled by the ")
              .append("projectdoc Toolbox. Property name must be prefixed ")
              .append("with '").append(SYSTEM_PROPERTY_NAME_PREFIX)
              .append("'.").toString());
    }
  }

  /**
   * Reconfigures the services that depend on the changed system property.
   */
  private void processServices(String name)
  {
    // Only the fragment cache access strategy triggers reconfiguration; other prefixed properties
    // take effect only where they are read later.
    if ("de.cytetix.projectdoc.admin.caching.fragments.accessStrategy"
        .equals(name))
    {
      this.pageFragmentCacheService.configure();
    }
  }

  // --- setting ---------------------------------------------------------------

  /**
   * Fetches the setting value of a property referenced by the provided name.
   * Only a subset of properties that are controlled by the projectdoc Toolbox
   * are supported.
   *
   * @param name
   *          the name of the property to get.
   * @return the value of the property of this setting.
   */
  @GET
  @Path("/settings/{name}")
  public Response getSettingsProperty(@PathParam("name")
  final String name)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Get settings property ...");
    }

    if (!user.isSystemAdministrator())
    {
      return addonDescriptor.respondWithNotFound();
    }

    if (!ALLOWED_SETTINGS.contains(name))
    {
      return addonDescriptor.respondWithBadRequest(
          "Not a settings property controlled by the projectdoc Toolbox.");
    }

    try
    {
      final Settings settings = settingsManager.getGlobalSettings();

      // The whitelist check above already passed; this branch maps each allowed name to its
      // settings accessor, so a new whitelist entry needs a branch here too or it gets Unhandled
      // property.
      if (PAGE_TIMEOUT.equals(name))
      {
        final String value = String.valueOf(settings.getPageTimeout());
        final SystemProperty property = new SystemProperty(name, value);
        return Response.ok(property).build();
      }
      else
      {
        return addonDescriptor.respondWithBadRequest("Unhandled property.");
      }
    }
    catch (final RuntimeException e)
    {
      return addonDescriptor.respondWithInternalError(
          "Internal error: Cannot get system property '" + name + "': "
              + e.getMessage());
    }
  }

  /**
   * Sets the value of a property referenced by the provided name. Only a subset
   * of properties that are controlled by the projectdoc Toolbox are supported.
   *
   * @param name
   *          the name of the property to set.
   * @param value
   *          the value to set.
   * @return a JSON object containing the property name and value.
   */
  @PUT
  @Path("/settings/{name}/{value}")
  @ReadOnlyAccessAllowed
  public Response putSettingsProperty(@PathParam("name")
  final String name, @PathParam("value")
  final String value)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Set settings property ...");
    }

    if (!user.isSystemAdministrator())
    {
      return addonDescriptor.respondWithNotFound();
    }

    if (!ALLOWED_SETTINGS.contains(name))
    {
      return addonDescriptor.respondWithBadRequest(
          "Not a settings property controlled by the projectdoc Toolbox.");
    }

    try
    {
      final Settings settings = settingsManager.getGlobalSettings();

      if (PAGE_TIMEOUT.equals(name))
      {
        // A non-numeric or overflowing value throws NumberFormatException, a RuntimeException, so
        // the catch below answers with an internal error and the settings stay unchanged.
        final int pageTimeout = Integer.parseInt(value);
        settings.setPageTimeout(pageTimeout);

        // The changed settings object is only stored by this call; setPageTimeout alone changes
        // the fetched instance.
        settingsManager.updateGlobalSettings(settings);
        final SystemProperty property = new SystemProperty(name, value);
        return Response.ok(property).build();
      }
      else
      {
        return addonDescriptor.respondWithBadRequest("Unhandled property.");
      }
    }
    catch (final RuntimeException e)
    {
      return addonDescriptor.respondWithInternalError(
          "Internal error: Cannot set settings property '" + name + "' to '"
              + value + "': " + e.getMessage());
    }
  }

  // --- i18n ------------------------------------------------------------------

  /**
   * Creates a map of a bundle name to a bundle of all translations
   * for the provided keys.
   *
   * @param keys       a comma-separated list of key of bundles that should be part of the bundle.
   * @param locale     the optional locale name to filter the translations.
   * @param strict     {@code true} if no locale filter should be applied when the client locale
   *                    translation does not exist.
   * @return the response with the translation bundle.
   */
  @GET
  @Path("/i18n")
  public Response createBundle(@QueryParam("keys") final String keys,
    @QueryParam("locale") final String locale,
    @QueryParam("strict") final boolean strict)
  {
    // Unlike the other endpoints, any authenticated user may call this; anonymous callers get not
    // found.
    if (!user.isAuthenticated())
    {
      return addonDescriptor.respondWithNotFound();
    }

    // Blank keys, which includes null, an empty string or only whitespace, are rejected before the
    // translation service runs.
    if(StringUtils.isBlank(keys)) {
      return addonDescriptor.respondWithBadRequest("No keys are specified.");
    }

    try
    {
      final Map<String, String> bundle = translationService.createBundle(keys, locale, strict);

      return Response.ok(bundle).build();
    }
    catch(final IllegalArgumentException e) {
      return addonDescriptor.respondWithBadRequest(
        "Cannot parse locale '" + locale + "'.");
    }
    catch (final RuntimeException e)
    {
      return addonDescriptor.respondWithInternalError(
        "Internal error: Cannot create bundle: " + e.getMessage());
    }
  }

  // **************************************************************************
  // ******************************** Static Methods **************************
  // **************************************************************************

  /**
   * Creates a system property name from the suffix that is prefixed with
   * {@value #SYSTEM_PROPERTY_NAME_PREFIX}
   *
   * @param suffix
   *          the identification of the system property.
   * @return the full system property name.
   */
  public static String createSystemPropertyName(final String suffix)
  {
    // For example, the suffix "admin.caching.fragments.accessStrategy" yields
    // "de.cytetix.projectdoc.admin.caching.fragments.accessStrategy".
    final String result = SYSTEM_PROPERTY_NAME_PREFIX + suffix;
    return result;
  }
}
