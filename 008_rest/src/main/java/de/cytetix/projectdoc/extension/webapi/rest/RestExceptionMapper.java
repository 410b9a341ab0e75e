package de.cytetix.projectdoc.extension.webapi.rest;

import com.atlassian.confluence.rest.api.exception.ServiceExceptionMapper;

import javax.ws.rs.ext.Provider;

/**
 * Maps exceptions to a status code of the response.
 */
@Provider
public class RestExceptionMapper extends ServiceExceptionMapper {
  protected void _annotateThisClassWithProvider() {
    // this method is a dummy to annotated ServiceExceptionMapper with
    // @Provider.
  }
}
