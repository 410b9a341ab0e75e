/*
 * Builds the JAX-RS responses for document lists, single documents, properties and sections, all
 * in the same pattern. First the entity tag is checked against the request's conditional headers.
 * When evaluatePreconditions yields a builder, that short response is returned without a body.
 * Otherwise a 200 response is built with the entity, the tag, a last-modified date where the model
 * has one, and a Cache-Control header that forces revalidation. Link headers point to the resource
 * itself and to its container, and for documents also to their properties and sections as
 * ResponseConfig selects. Subclasses change the list body by overriding convert.
 */
package de.cytetix.projectdoc.extension.webapi.rest.response;

import com.sun.jersey.core.header.LinkHeader;

import de.cytetix.projectdoc.extension.webapi.rest.ProjectdocDocumentResource;
import de.cytetix.projectdoc.extension.webapi.rest.ProjectdocSpaceResource;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentsModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.PropertyModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SectionModel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.util.Date;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates REST responses according to our specification.
 */
public class DefaultResponseCreator implements ResponseCreator
{
  // ********************************* Fields *********************************

  /**
   * The URI information about the entity to respond.
   */
  private final UriInfo uriInfo;

  /**
   * The request to create the response for (used for caching).
   */
  private final Request request;

  /**
   * Decides whether single-document responses get one Link header per property and per section; no
   * other response reads it.
   */
  private final ResponseConfig config;

  // ****************************** Constructors ******************************

  public DefaultResponseCreator(final UriInfo uriInfo, final Request request,
      final ResponseConfig config)
  {
    this.uriInfo = uriInfo;
    this.request = request;
    this.config = config;
  }

  // ********************************* Methods ********************************

  // --- members --------------------------------------------------------------

  protected Object convert(final DocumentsModel documentsModel)
  {
    // Returns the model unchanged as the entity; CsvResponseCreator overrides this to return CSV
    // text instead.
    return documentsModel;
  }

  // --- business -------------------------------------------------------------

  @Override
  public Response createResponse(final DocumentsModel documentsModel)
  {
    // The tag check runs before convert, so a request that already holds the current version costs
    // no conversion.
    final EntityTag eTag = documentsModel.createTag();
    if (eTag != null)
    {
      final Response.ResponseBuilder eTagResponse =
          request.evaluatePreconditions(eTag);
      if (eTagResponse != null)
      {
        return eTagResponse.build();
      }
    }

    final Response.ResponseBuilder builder = applyApiCaching(
        Response.ok(convert(documentsModel))
            .lastModified(documentsModel.getLastModified()));

    if (eTag != null)
    {
      builder.tag(eTag);
    }

    // With a null id the self link is the full request URI, query included.
    addSelfLinkHeader(builder, null);

    return builder.build();
  }

  public void addSelfLinkHeader(final Response.ResponseBuilder builder,
      final Long id)
  {
    final URI requestUri;
    if (id != null)
    {
      // For a given id the link is built from the absolute path with the query replaced, so
      // request parameters do not end up in the link.
      final UriBuilder uriBuilder = uriInfo.getAbsolutePathBuilder()
          .replaceQuery("");

      final String idString = String.valueOf(id);
      final String absPath = uriInfo.getAbsolutePath().getPath();
      // Appends the id only when the path does not already end in it: for id 42, /document becomes
      // /document/42, while /document/42 stays as it is.
      if (!absPath.endsWith("/" + idString))
      {
        uriBuilder.segment(String.valueOf(id));
      }
      requestUri = uriBuilder.build("");
    }
    else
    {
      requestUri = uriInfo.getRequestUri();
    }
    final LinkHeader self = LinkHeader.uri(requestUri).rel("self").build();

    builder.header("Link", self);
  }

  public void addContainingDocumentLinkHeader(
      final Response.ResponseBuilder builder, final Long documentId)
  {
    // Points the collection link at the document resource under the base URI, followed by the
    // document id.
    final URI uri = uriInfo.getBaseUriBuilder()
        .path(ProjectdocDocumentResource.class).segment(String.valueOf(documentId))
        .build("");
    final LinkHeader container = LinkHeader.uri(uri).rel("collection").build();
    builder.header("Link", container);
  }

  protected void addContainingSpaceLinkHeader(
      final Response.ResponseBuilder builder, final String spaceKey)
  {
    final URI uri = uriInfo.getBaseUriBuilder()
        .path(ProjectdocSpaceResource.class).segment(String.valueOf(spaceKey))
        .build("");
    final LinkHeader container = LinkHeader.uri(uri).rel("collection").build();
    builder.header("Link", container);
  }

  protected void addHeader(final String id,
      final Response.ResponseBuilder builder, final String rel)
  {
    // A blank id adds no header at all.
    if (StringUtils.isNotBlank(id))
    {
      final UriBuilder uriBuilder = uriInfo.getAbsolutePathBuilder();
      uriBuilder.path(id);
      final URI requestUri = uriBuilder.build();
      final LinkHeader self = LinkHeader.uri(requestUri).rel(rel).build();

      builder.header("Link", self);
    }
  }

  @Override
  public Response createResponse(final DocumentModel entity)
  {
    // The document is both the source of tag, id and links and the body itself.
    return createResponse(entity, entity);
  }

  /**
   * Takes tag, id, space key, date, properties and sections from model but sends entity as the
   * body, so a caller can return another representation of the same document.
   */
  @Override
  public Response createResponse(final DocumentModel model, final Object entity)
  {
    final EntityTag eTag = model.getETag();
    if (eTag != null)
    {
      final Response.ResponseBuilder eTagResponse =
          request.evaluatePreconditions(eTag);
      if (eTagResponse != null)
      {
        return eTagResponse.build();
      }
    }

    final Date lastModified = model.getLastModified();

    final Response.ResponseBuilder builder = Response.ok(entity);

    // Each call adds another Link header instead of replacing the previous one, so the self, space
    // and optional property and section links all appear.
    addSelfLinkHeader(builder, model.getId());
    addContainingSpaceLinkHeader(builder, model.getSpaceKey());
    if (config.isAddLinksToProperties())
    {
      addPropertyLinks(builder, model);
    }
    if (config.isAddLinksToSections())
    {
      addSectionLinks(builder, model);
    }

    if (eTag != null)
    {
      builder.tag(eTag);
    }

    return applyApiCaching(builder.lastModified(lastModified)).build();
  }

  private void addPropertyLinks(final Response.ResponseBuilder builder,
      final DocumentModel model)
  {
    final UriBuilder uriBuilder = uriInfo.getBaseUriBuilder()
        .path(ProjectdocDocumentResource.class).path("/{id}/property/{name}");
    for (final PropertyModel property : model.getProperties())
    {
      final String propertyName = property.getName();
      // The one builder is reused for every property, and build percent-encodes the values: for id
      // 42 and property Due Date the link ends in /42/property/Due%20Date with rel p/Due Date.
      final URI uri = uriBuilder.build(model.getId(), propertyName);
      final LinkHeader prop = LinkHeader.uri(uri).rel("p/" + propertyName)
          .build();
      builder.header("Link", prop);
    }
  }

  public void addSelfLinkHeader(final Response.ResponseBuilder builder,
      final Long documentId, final String itemSegment, final String name)
  {
    // itemSegment goes into the template as literal text, while build fills in and encodes the
    // document id and name; for section and Summary the path ends in /section/Summary.
    final UriBuilder uriBuilder = uriInfo.getBaseUriBuilder()
        .path(ProjectdocDocumentResource.class)
        .path("/{id}/" + itemSegment + "/{name}");
    final URI uri = uriBuilder.build(documentId, name);
    final LinkHeader prop = LinkHeader.uri(uri).rel("self").build();
    builder.header("Link", prop);
  }

  private void addSectionLinks(final Response.ResponseBuilder builder,
      final DocumentModel model)
  {
    final UriBuilder uriBuilder = uriInfo.getBaseUriBuilder()
        .path(ProjectdocDocumentResource.class).path("/{id}/section/{name}");
    for (final SectionModel section : model.getSections())
    {
      final String title = section.getTitle();
      final URI uri = uriBuilder.build(model.getId(), title);
      // Sections are linked by title, with rel s/ plus the title, just as properties use p/.
      final LinkHeader sec = LinkHeader.uri(uri).rel("s/" + title).build();
      builder.header("Link", sec);
    }
  }

  @Override
  public Response createResponse(final PropertyModel entity)
  {
    final EntityTag eTag = entity.getETag();
    if (eTag != null)
    {
      final Response.ResponseBuilder eTagResponse =
          request.evaluatePreconditions(eTag);
      if (eTagResponse != null)
      {
        return eTagResponse.build();
      }
    }

    final Response.ResponseBuilder builder =
        applyApiCaching(Response.ok(entity));

    if (eTag != null)
    {
      builder.tag(eTag);
    }

    addSelfLinkHeader(builder, null);
    // entity.getId() serves as the id of the containing document for the collection link.
    addContainingDocumentLinkHeader(builder, entity.getId());

    return builder.build();
  }

  @SuppressFBWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
  @Override
  public Response createResponse(final SectionModel entity)
  {
    final EntityTag eTag = entity.createTag();
    if (eTag != null)
    {
      final Response.ResponseBuilder eTagResponse =
          request.evaluatePreconditions(eTag);
      if (eTagResponse != null)
      {
        return eTagResponse.build();
      }
    }

    final Response.ResponseBuilder builder =
        applyApiCaching(Response.ok(entity));
    if (eTag != null)
    {
      builder.tag(eTag);
    }

    addSelfLinkHeader(builder, null);
    addContainingDocumentLinkHeader(builder, entity.getId());

    return builder.build();
  }

  public static Response.ResponseBuilder applyApiCaching(
      final Response.ResponseBuilder builder)
  {
    // max-age=0 with must-revalidate makes clients check back on every use, which the tag and
    // last-modified date let evaluatePreconditions answer.
    return builder.header("Cache-Control", "max-age=0, must-revalidate");
  }
}
