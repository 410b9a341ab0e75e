package de.cytetix.projectdoc.extension.webapi.rest;

import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.TranslationService;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Supporting I18N features among others.
 */
@Path("/i18n")
public class I18nResource {
  /**
   * The URI information of the current request.
   */
  @Context
  private UriInfo uriInfo;

  private final AddonDescriptor addonDescriptor;
  private final ProjectdocUser user;
  private final TranslationService translationService;

  /**
   * Creates a new instance.
   *
   * @param addonDescriptor    the descriptor of the projectdoc add-on.
   * @param user               the projectoc user information.
   * @param translationService provides a local resolution of requested keys.
   */
  public I18nResource(final AddonDescriptor addonDescriptor,
                      final ProjectdocUser user,
                      final TranslationService translationService) {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.translationService = translationService;
  }

  /**
   * Creates a message bundle from the given keys.
   *
   * @param keys    the keys to search for in the message bundle. A comma
   *                separated list of values.
   * @param locale  the name of the locale to use to resolve the key.
   * @param strict  {@code true} for keys only being accepted if they contain at
   *                least a dot.
   * @param request the requested resource.
   * @return the response with a status and a representation of the bundle map
   * from the given keys to their value.
   */
  @GET
  @Path("/map")
  public Response createBundle(@Context final Request request,
                               @QueryParam("keys") final String keys,
                               @QueryParam("locale") final String locale,
                               @QueryParam("strict") final boolean strict) {
    // Anonymous callers get a not-found response, so the endpoint is not revealed to them.
    if (!user.isAuthenticated()) {
      return addonDescriptor.respondWithNotFound(request);
    }

    // Both keys and locale are checked because either may appear in logs or messages.
    if (LoggingUtils.containsIllegalLogCharacters(keys, locale)) {
      return addonDescriptor.respondWithBadRequest(request,
              "Illegal characters in input.");
    }

    // An empty or whitespace-only key list is refused before the translation service is called.
    if (StringUtils.isBlank(keys)) {
      return addonDescriptor.respondWithBadRequest(request,
              "No keys are specified.");
    }

    try {
      // The inner catch must stay nested inside the outer one. IllegalArgumentException is a
      // RuntimeException, so without the nesting it would be reported as an internal error instead
      // of a bad locale.
      try {
        final Map<String, String> bundle =
                translationService.createBundle(keys, locale, strict);
        return Response.ok(bundle).build();
      } catch (final IllegalArgumentException e) {
        // Every IllegalArgumentException from the service is reported as a locale parse failure,
        // whatever its cause.
        return addonDescriptor.respondWithBadRequest(request,
                "Cannot parse locale '" + locale + "'.");
      }
    } catch (final RuntimeException e) {
      return addonDescriptor.respondWithInternalError(request,
              "Internal error: Cannot create bundle: " + e.getMessage());
    }

  }
}
