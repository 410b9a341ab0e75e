/*
 * Builds the location URI of a long-running task with the given id, relative to the REST base URI
 * of the current request.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools;

import java.net.URI;

import javax.ws.rs.core.UriInfo;

public final class RestHelper
{
  private final UriInfo uriInfo;

  public RestHelper(UriInfo uriInfo)
  {
    this.uriInfo = uriInfo;
  }

  public URI calcLocationUri(String id)
  {
    final String path = uriInfo.getBaseUri().getPath();
    final String contextId = "/projectdoc-internal/";
    // Example: base path /confluence/rest/projectdoc-internal/1 yields the absolute path
    // /confluence/rest/api/longtask/<id>; without that segment, ../../api/longtask/<id> is
    // appended to the base URI instead.
    int idx = path.lastIndexOf(contextId);

    final URI locationUri;
    if (idx != -1)
    {
      final String pathFragment = path.substring(0, idx);
      locationUri = uriInfo.getAbsolutePathBuilder()
          .replacePath(pathFragment + "/api/longtask/" + id).build();
    }
    else
    {
      locationUri = uriInfo.getBaseUriBuilder().path("../../api/longtask/" + id)
          .build();
    }
    return locationUri;
  }

}
