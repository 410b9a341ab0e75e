/*
 * Carries an HTTP status and an optional message through the REST code as an unchecked exception,
 * and turns itself into a response through AddonDescriptor.
 */
package de.cytetix.projectdoc.extension.webapi.rest.response;

import de.cytetix.projectdoc.extension.webapi.rest.AddonDescriptor;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseException extends RuntimeException
{
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  private static final Logger LOG = LoggerFactory
      .getLogger(ResponseException.class);

  private final Response.Status status;

  private final String entity;

  // ****************************** Constructors ******************************

  public ResponseException(final Response.Status status)
  {
    // Without an entity, the message handed on to the response is null.
    this(status, null);
  }

  public ResponseException(final Response.Status status, final String entity)
  {
    // The superclass message is the same for every status; the details live in status and entity.
    super("Failed to create valid response.");
    this.status = status;
    this.entity = entity;
  }

  // ********************************* Methods ********************************

  // --- members --------------------------------------------------------------

  public Response.Status getStatus()
  {
    return status;
  }

  public String getEntity()
  {
    return entity;
  }

  // --- business -------------------------------------------------------------

  public Response createResponse(final Request request,
      final AddonDescriptor addonDescriptor)
  {
    // Only 400 gets its own answer; every other status, 404 or 503 alike, is logged as a warning
    // and answered through respondWithInternalError with the same entity.
    switch (status.getStatusCode())
    {
      case 400:
        return addonDescriptor.respondWithBadRequest(request, entity);

      default:
        if (LOG.isWarnEnabled())
        {
          LOG.warn("Internal error '{}' on processing service request: {}",
              status, entity);
        }
        return addonDescriptor.respondWithInternalError(request, entity);
    }
  }
}
