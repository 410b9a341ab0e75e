/*
 * Builds JAX-RS responses for started long-running tasks: createResponse wraps the receipt in a
 * 200 response, marks it for revalidation and adds a Link header with rel "task" that points at
 * the task's status resource. That URI reuses the request's base URI with its path cut back by
 * getBasePath.
 */
package de.cytetix.projectdoc.extension.maven.webapi.response;

import com.sun.jersey.core.header.LinkHeader;

import java.net.URI;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

public class ResponseCreator
{

  private final UriInfo uriInfo;
  private final Request request;

  public ResponseCreator(UriInfo uriInfo, Request request)
  {
    this.uriInfo = uriInfo;
    this.request = request;
  }

  public Response createResponse(LongRunningTaskReceipt entity)
  {
    Response.ResponseBuilder builder = Response.ok(entity);
    builder = applyApiCaching(builder);
    addLongRunningTaskUri(builder, entity);
    return builder.build();
  }

  private void addLongRunningTaskUri(Response.ResponseBuilder builder,
      LongRunningTaskReceipt entity)
  {
    // replacePath keeps scheme, host and port but drops the plugin's own path segments.
    UriBuilder statusUriBuilder = uriInfo.getBaseUriBuilder().replacePath(
        getBasePath());
    statusUriBuilder = statusUriBuilder.path("api/longtask/{task-id}");
    // The task id fills the {task-id} template, so a base path of "/ctx/rest/projectdoc-maven/1.0"
    // yields "/ctx/rest/api/longtask/<id>".
    URI statusUri = statusUriBuilder.build(new Object[] { entity.getTaskId() });
    LinkHeader link = LinkHeader.uri(statusUri).rel("task").build();
    builder.header("Link", link);
  }

  public static Response.ResponseBuilder applyApiCaching(
      Response.ResponseBuilder builder)
  {
    return builder.header("Cache-Control", "max-age=0, must-revalidate");
  }

  /**
   * Returns the base path up to the plugin's resource segment, or the whole
   * base path if that segment is not present.
   */
  public String getBasePath()
  {
    String path = uriInfo.getBaseUri().getPath();
    // Only the first occurrence counts; everything from it onward is cut.
    int index = path.indexOf("/projectdoc-maven");
    if (index != -1)
    {
      String basepath = path.substring(0, index);
      return basepath;
    }
    else
    {
      return path;
    }
  }

}
