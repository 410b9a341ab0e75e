/* Stand-in for Confluence's ServiceExceptionMapper (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.rest.api.exception;

import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Maps the service exceptions a REST resource lets through to responses: a refused write in
 * read-only mode answers 503 with the exception's message. A part's subclass carries the
 * <code>@Provider</code> annotation.
 */
public abstract class ServiceExceptionMapper implements ExceptionMapper<ReadOnlyException>
{
  /**
   * Implemented by the subclass annotated with <code>@Provider</code>.
   */
  protected abstract void _annotateThisClassWithProvider();

  @Override
  public Response toResponse(final ReadOnlyException exception)
  {
    return Response.status(Response.Status.SERVICE_UNAVAILABLE).type(MediaType.TEXT_PLAIN_TYPE)
        .entity(String.valueOf(exception.getMessage())).build();
  }
}
