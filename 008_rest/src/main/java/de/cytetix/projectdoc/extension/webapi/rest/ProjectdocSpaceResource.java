package de.cytetix.projectdoc.extension.webapi.rest;

import com.atlassian.annotations.ExperimentalApi;
import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.RuntimeSpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyNameFilter;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.webapi.rest.model.SpaceModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SpacePropertyModel;
import de.cytetix.projectdoc.extension.webapi.rest.response.DefaultResponseCreator;
import de.cytetix.projectdoc.extension.webapi.rest.response.PropertiesResponseCreator;
import de.cytetix.projectdoc.extension.webapi.rest.types.ContentType;
import de.cytetix.projectdoc.extension.webapi.rest.types.HttpHeaderHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides information about projectdoc spaces.
 */
@Path("/space")
@PublicApi
public class ProjectdocSpaceResource {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * Slf4j Logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectdocSpaceResource.class);

  /**
   * Provides information about the extension: release tag, versionID, and so
   * on.
   */
  private final AddonDescriptor addonDescriptor;

  /**
   * Bundles access to the user: Permissions, priveleges, ...
   */
  protected final ProjectdocUser user;

  /**
   * Gets access to a space.
   */
  protected final SpaceManager spaceManager;

  /**
   * Entry point to access space properties.
   */
  protected final SpaceAdminCenter spaceAdminCenter;

  /**
   * The service to render fragments.
   */
  protected final FragmentRendererService renderer;

  // ********************************* Methods ********************************

  // --- init -----------------------------------------------------------------

  /**
   * Default constructor for IoC.
   *
   * @param addonDescriptor
   *          provides information about the add-on: release tag, versionId,
   *          etc.
   * @param user
   *          provides access to user releated tasks.
   * @param spaceManager
   *          gets access to a space.
   * @param spaceAdminCenter
   *          entry point to access space properties.
   * @param renderer
   *          the service to render fragments.
   */
  public ProjectdocSpaceResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user, final SpaceManager spaceManager,
      final SpaceAdminCenter spaceAdminCenter,
      final FragmentRendererService renderer) {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.spaceManager = spaceManager;
    this.spaceAdminCenter = spaceAdminCenter;
    this.renderer = renderer;
  }

  // --- getSpace -------------------------------------------------------------

  /**
   * Gets the properties for a specific space.
   *
   * @param request
   *          provides access to metadata for the current request, including
   *          method name and all request headers.
   * @param headers
   *          the headers to negotiate the content and to evaluate conditional
   *          GET requests.
   * @param spaceKey
   *          the key of the related space.
   * @param propertyFilter
   *          the filter for the property names. The filter is a logical or of
   *          all its sub-filters. A filter starting with a {@code -} character
   *          will exclude matching properties. This functionality is based on
   *          Ant like names patterns used like
   *          &ldquo;{@code myproject.component.*}&rdquo;. An empty string
   *          filter matches all property names. Multiple patterns are
   *          separated by {@code ,}.
   * @return the response with information about the projectdoc space.
   */
  @GET
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML,
      "text/x-java-properties" })
  @Path("/{key}")
  @ExperimentalApi
  public Response getSpace(@Context final Request request,
      @Context final HttpHeaders headers,
      @PathParam("key") final String spaceKey,
      @QueryParam("property-filter") final String propertyFilter) {
    // Both inputs are later written to the debug log, so they are checked before anything else; a
    // hit answers with a bad request instead of not found.
    if (LoggingUtils
        .containsIllegalLogCharacters(new String[] { spaceKey, propertyFilter })) {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Accessing projectdoc space with key {}.", spaceKey);
    }

    // An empty filter string matches every property name, so an absent query parameter yields all
    // properties.
    final PropertyNameFilter propertyNameFilter =
        new PropertyNameFilter(propertyFilter);

    if (StringUtils.isNotBlank(spaceKey)) {
      final Space space = spaceManager.getSpace(spaceKey);
      // Visibility of the space is decided by the home page, so an unknown space and one whose
      // home page the user may not view both end in the same 404.
      if (space != null && user.hasPermissionsToView(space.getHomePage())) {
        final SpaceAdminConsole console =
            spaceAdminCenter.createConsoleFor(spaceKey);
        final ConversionContext conversionContext =
            console.createSpaceConversionContext();
        // The closure properties are not part of the resolved list, so each is appended only when
        // the filter accepts its name; the filter has already been applied to the resolved list.
        final List<SpaceProperty> spaceProperties = propertyNameFilter
            .filter(console.resolveProperties(conversionContext));

        if (propertyNameFilter
            .acceptName("projectdoc.delegate-space-closure")) {
          spaceProperties.add(
              RuntimeSpaceProperty.calcDelegateSpaceClosure(console));
        }
        if (propertyNameFilter
            .acceptName("projectdoc.search-space-closure")) {
          spaceProperties.add(
              RuntimeSpaceProperty.calcSearchSpaceClosure(console));
        }
        if (propertyNameFilter
            .acceptName("projectdoc.reference-space-closure")) {
          spaceProperties.add(
              RuntimeSpaceProperty.calcReferenceSpaceClosure(console));
        }

        if (LOG.isDebugEnabled()) {
          LOG.debug("Returning space properties for space {}, "
              + "requested by user {}.", spaceKey, user.getUser().getName());
        }

        // Rendering must happen before the model is built, because the model and the properties
        // output read the rendered values.
        renderAllProperties(spaceProperties);

        final SpaceModel entity = new SpaceModel(space, spaceProperties);
        Object output = entity;
        // For the Java properties media type the body becomes a plain string of name and value
        // pairs, while the tag and last-modified date still come from the same model as the JSON
        // and XML forms.
        if (ContentType.isPropertiesRequested(headers)) {
          final PropertiesResponseCreator creator =
              new PropertiesResponseCreator(spaceKey);
          for (final SpacePropertyModel model : entity.getProperties()) {
            creator.put(model.getName(), model.getValue());
          }
          output = creator.toString();
        }

        final HttpHeaderHelper headersHelper = new HttpHeaderHelper(
            addonDescriptor, request, headers);
        // A conditional request that the model satisfies or fails returns early with the response
        // from the helper, and no body is sent.
        if (headersHelper.isConditionalRequest()) {
          final Response response =
              headersHelper.evaluatePrecondition(entity);
          if (response != null) {
            return response;
          }
        }

        final Date lastModified = entity.getLastModified();
        return DefaultResponseCreator.applyApiCaching(Response.ok(output)
            .tag(entity.getETag()).lastModified(lastModified)).build();
      } else if (LOG.isDebugEnabled()) {
        // Both branches return 404 to the client; only the debug log tells the missing space apart
        // from the missing permission.
        if (space == null) {
          LOG.debug("Space for key {} not found.", spaceKey);
        } else {
          LOG.debug(
              "User {} has no privileges to access home page for space {}.",
              user.getUser().getName(), spaceKey);
        }
      }
    }

    // A blank key, a missing space, missing permission and, for a single property, a blank value
    // all end here.
    return Response.status(Response.Status.NOT_FOUND).build();
  }

  /**
   * Renders each property against one shared context created for this call.
   */
  private void renderAllProperties(
      final List<SpaceProperty> spaceProperties) {
    final ConversionContext conversionContext =
        CopyConversionContextHelper.createFrom();

    // render twice to resolve property references independent of their order
    for (final SpaceProperty property : spaceProperties) {
      renderAndSet(conversionContext, property);
    }
    for (final SpaceProperty property : spaceProperties) {
      renderAndSet(conversionContext, property);
    }
  }

  /**
   * Returns null for a property without a document property, which callers treat as no value.
   */
  private String renderAndSet(final ConversionContext conversionContext,
      final SpaceProperty property) {
    final DocumentProperty documentProperty = property.getProperty();
    if (documentProperty != null) {
      return documentProperty.renderAndSet(conversionContext, renderer);
    }
    return null;
  }

  // --- getSpaceProperty -----------------------------------------------------

  /**
   * Gets information about the space property with the specified key and name.
   *
   * @param request
   *          provides access to metadata for the current request, including
   *          method name and all request headers.
   * @param headers
   *          the headers to negotiate the content and to evaluate conditional
   *          GET requests.
   * @param spaceKey
   *          the key of the related space.
   * @param name
   *          the property name to extract its value from.
   * @return the content of a property from the specified space if present,
   *         otherwise an error code is returned.
   */
  @GET
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Path("/{key}/property/{name}")
  @ExperimentalApi
  @SuppressFBWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
  public Response getSpaceProperty(@Context final Request request,
      @Context final HttpHeaders headers,
      @PathParam("key") final String spaceKey,
      @PathParam("name") final String name) {
    // Both inputs are later written to the debug log, so they are checked before any lookup.
    if (LoggingUtils
        .containsIllegalLogCharacters(new String[] { spaceKey, name })) {
      return addonDescriptor.respondWithBadRequest(request,
          "Illegal characters in input.");
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Accessing projectdoc space property {} with space key {}.",
          name, spaceKey);
    }

    if (StringUtils.isNotBlank(spaceKey)) {
      final Space space = spaceManager.getSpace(spaceKey);
      if (space != null && user.hasPermissionsToView(space.getHomePage())) {
        final SpaceAdminConsole console =
            spaceAdminCenter.createConsoleFor(spaceKey);

        // The name may also denote a runtime closure property, which is why resolution goes
        // through RuntimeSpaceProperty and not the console alone.
        final SpaceProperty property = RuntimeSpaceProperty
            .resolveSpaceProperty(console, name);
        if (property != null) {
          // Only one pass is made, so a reference to another property is not resolved in two
          // passes the way getSpace resolves it.
          final ConversionContext conversionContext =
              CopyConversionContextHelper.createFrom();
          final String value = renderAndSet(conversionContext, property);
          // A property that renders to a blank or null value is reported as not found.
          if (StringUtils.isNotBlank(value)) {
            final SpacePropertyModel entity =
                new SpacePropertyModel(property);

            final HttpHeaderHelper headersHelper = new HttpHeaderHelper(
                addonDescriptor, request, headers);
            if (headersHelper.isConditionalRequest()) {
              final Response response =
                  headersHelper.evaluatePrecondition(entity.getETag());
              if (response != null) {
                return response;
              }
            }

            final EntityTag eTag = entity.getETag();
            // The JAX-RS request evaluates the tag once more, so a matching If-None-Match ends
            // here without a body.
            if (eTag != null) {
              final Response.ResponseBuilder eTagResponse =
                  request.evaluatePreconditions(eTag);
              if (eTagResponse != null) {
                return eTagResponse.build();
              }
            }

            final Response.ResponseBuilder builder =
                DefaultResponseCreator.applyApiCaching(Response.ok(entity));
            if (eTag != null) {
              builder.tag(eTag);
            }
            return builder.build();
          }
        }
      } else if (LOG.isDebugEnabled()) {
        if (space == null) {
          LOG.debug("Space for key {} not found.", spaceKey);
        } else {
          LOG.debug(
              "User {} has no privileges to access home page for space {}.",
              user.getUser().getName(), spaceKey);
        }
      }
    }

    return Response.status(Response.Status.NOT_FOUND).build();
  }
}
