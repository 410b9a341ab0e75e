package de.cytetix.projectdoc.extension.maven.webapi.resources;

import com.atlassian.confluence.rest.api.exception.ServiceExceptionMapper;

import javax.ws.rs.ext.Provider;

/**
 * The REST exception mapper.
 */
@Provider
public class RestExceptionMapper extends ServiceExceptionMapper {
  // required hook so the subclass carries the provider annotation
  protected void _annotateThisClassWithProvider() {
  }
}
