/*
 * Renders the HTML page or bare body fragment, and the status URIs, returned by a REST call after
 * it starts long running tasks. Each public method wraps the UriInfo in a RestHelper, which turns
 * a serialised task id into a location URI. A result with an id becomes a link to that URI. A
 * result without an id becomes a paragraph holding its HTML-encoded message. The token-based
 * methods handle the reindex and refresh pair held in a ReindexRefreshSiteToken.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.longrun;

import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.html.encode.HtmlEncoder;

import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.RestHelper;

import java.net.URI;

import javax.annotation.Nullable;
import javax.ws.rs.core.UriInfo;

/**
 * The HTML page to return after a long running task has been created.
 * <p>
 * Used for the REST API to jump to the status page of the long running task.
 * </p>
 */
public class LongRunningTaskHtmlResponsePage
{
  /**
   * Wraps the output of the private createBody in a fixed html/head/body frame; 512 is only the
   * builder's starting capacity.
   */
  public static String createPage(UriInfo uriInfo, LongRunningTaskResult result)
  {
    final StringBuilder buffer = new StringBuilder(512);
    final RestHelper helper = new RestHelper(uriInfo);

    buffer
        .append("<html><head><title>Long Running Task started!</title></head><body>");

    createBody(result, buffer, helper);

    buffer.append("</body></html>");

    return buffer.toString();
  }

  /**
   * Produces the same link or message as createPage, but without the html, head and body frame
   * around it.
   */
  public static String createBody(UriInfo uriInfo, LongRunningTaskResult result)
  {
    final StringBuilder buffer = new StringBuilder(512);
    final RestHelper helper = new RestHelper(uriInfo);

    createBody(result, buffer, helper);

    return buffer.toString();
  }

  @Nullable
  public static URI createUri(UriInfo uriInfo, LongRunningTaskResult result)
  {
    final String taskId = result.getIdAsString();
    return createUri(uriInfo, taskId);
  }

  @Nullable
  public static URI createUri(UriInfo uriInfo,
      @Nullable LongRunningTaskId taskId)
  {
    // This overload converts the LongRunningTaskId with toString, while the result overload uses
    // the serialised form from getIdAsString; both end in the String overload.
    return createUri(uriInfo, taskId != null ? taskId.toString() : null);
  }

  @Nullable
  public static URI createUri(UriInfo uriInfo, @Nullable String taskId)
  {
    final RestHelper helper = new RestHelper(uriInfo);
    // A null id yields null instead of a URI, which is why every createUri overload is @Nullable.
    if (taskId != null)
    {
      final URI locationUri = helper.calcLocationUri(taskId);
      return locationUri;
    }
    else
    {
      return null;
    }
  }

  @Nullable
  public static URI createUri(UriInfo uriInfo,
      ReindexRefreshSiteToken result)
  {
    final RestHelper helper = new RestHelper(uriInfo);
    // Only the refresh task's id is used here; the reindex result is not read. The token and its
    // refresh result must be non-null, or this throws a NullPointerException.
    final String id = result.getLongRunningTaskRefreshId().getIdAsString();
    if (id != null)
    {
      final URI locationUri = helper.calcLocationUri(id);
      return locationUri;
    }
    else
    {
      return null;
    }
  }

  private static void createBody(LongRunningTaskResult result,
      StringBuilder buffer, RestHelper helper)
  {
    final String id = result.getIdAsString();
    // The presence of an id picks the branch. With an id, the output is an anchor whose href is
    // the location URI and whose text is the serialised id. Without one, the message is encoded so
    // that any markup in it shows as text.
    if (id != null)
    {
      final URI locationUri = helper.calcLocationUri(id);
      buffer.append("<a href=\"").append(locationUri).append("\">").append(id)
          .append("</a>");
    }
    else
    {
      buffer.append("<p>").append(HtmlEncoder.encode(result.getMessage()))
          .append("</p>");
    }
  }

  public static Object createPage(UriInfo uriInfo,
      ReindexRefreshSiteToken result)
  {
    final StringBuilder buffer = new StringBuilder(512);
    final RestHelper helper = new RestHelper(uriInfo);

    buffer
        .append("<html><head><title>Long Running Task started!</title></head><body>");

    final LongRunningTaskResult reindexResult = result
        .getLongRunningTaskReindexId();
    // The reindex fragment goes first and the refresh fragment second, appended directly after
    // each other with no separator between them.
    addLinkFragment(buffer, helper, reindexResult);

    final LongRunningTaskResult refreshResult = result
        .getLongRunningTaskRefreshId();
    addLinkFragment(buffer, helper, refreshResult);

    buffer.append("</body></html>");

    return buffer.toString();
  }

  private static void addLinkFragment(StringBuilder buffer,
      final RestHelper helper, final LongRunningTaskResult reindexResult)
  {
    // Branches on getId instead of getIdAsString. The href uses the serialised id, while the link
    // text uses the id's own toString.
    LongRunningTaskId reindexId = reindexResult.getId();
    if (reindexId != null)
    {
      final URI locationUri = helper.calcLocationUri(reindexResult.getIdAsString());
      buffer.append("<a href=\"").append(locationUri).append("\">").append(reindexId)
          .append("</a>");
    }
    else
    {
      buffer.append("<p>").append(HtmlEncoder.encode(reindexResult.getMessage()))
          .append("</p>");
    }
  }
}
