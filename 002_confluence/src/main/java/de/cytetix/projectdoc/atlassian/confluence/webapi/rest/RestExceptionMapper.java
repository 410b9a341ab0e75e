package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.rest.api.exception.ServiceExceptionMapper;

import javax.ws.rs.ext.Provider;

/**
 * Provides the mapping of exception to HTTP REST errors.
 */
@Provider
public class RestExceptionMapper extends ServiceExceptionMapper {
  /**
   * Empty; the subclass adds only the Provider annotation to the inherited mapping.
   */
  protected void _annotateThisClassWithProvider() {
  }
}
