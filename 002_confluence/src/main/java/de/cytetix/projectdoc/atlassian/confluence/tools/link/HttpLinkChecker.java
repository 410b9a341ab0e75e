/*
 * Decides whether links should be checked, tests whether a URL answers an HTTP HEAD request with
 * status 200, and renders a label in a span whose CSS class records the result. A check value of
 * "default" defers to the space's boolean property; any other value is parsed as a boolean.
 * exists(String) parses the text to a URI, then exists(URI) opens a connection with five-second
 * connect and read timeouts. A parse failure, a non-http scheme, any exception or a non-200 answer
 * yields false.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.link;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Checks if a link is a valid and accessible HTTP resource.
 */
@SuppressFBWarnings("REC_CATCH_EXCEPTION")
public class HttpLinkChecker
{
  //* Property ***********************************************************

  public static final PropertyName PARAM_CHECK = new PropertyName("check",
      "check-link");

  private static final String CHECK_OPTION_DEFAULT = "default";

  private static final String CSS_RESOURCE_NOT_EXISTS =
      "projectdoc-resource-not-exists";

  public static final String CSS_RESOURCE_EXISTS =
      "projectdoc-resource-exists";

  private static final int TIMEOUT_MILLIS = 5000;

  public String getCheckLinkValue(final Map<String, String> parameters)
  {
    final String checkLink = MacroUtils.getParameter(parameters,
        PARAM_CHECK.getParameterName(), CHECK_OPTION_DEFAULT);
    return checkLink;
  }

  public boolean checkLink(final Map<String, String> parameters,
      final SpaceAdminConsole console)
  {
    final String checkLink = getCheckLinkValue(parameters);
    // Example: a missing parameter yields "default", so the console property decides, with false
    // as its fallback. "true" in any case yields true, and any other text such as "yes" yields
    // false.
    if (CHECK_OPTION_DEFAULT.equals(checkLink))
    {
      final boolean value =
          console.getPropertyAsBoolean(PARAM_CHECK.getName(), false);
      return value;
    }
    else
    {
      return Boolean.parseBoolean(checkLink);
    }
  }

  public String renderSpan(final String url, final String label)
  {
    // Runs the network check in the caller's thread, so rendering can wait up to both timeouts.
    return renderSpan(exists(url), label);
  }

  public String renderSpan(final boolean exists, final String label)
  {
    final String cssClass = exists ? CSS_RESOURCE_EXISTS
        : CSS_RESOURCE_NOT_EXISTS;
    // The label is concatenated as given, with no encoding.
    return "<span class=\"" + cssClass + "\">" + label + "</span>";
  }

  public boolean exists(final String url)
  {
    try
    {
      final URI uri = new URI(url);
      return exists(uri);
    }
    catch (final URISyntaxException e)
    {
      return false;
    }
  }

  @SuppressFBWarnings(value = "SECSSSRFUC",
      justification = "Only HTTP and HTTPS are allowed to be followed with HEAD method")
  public boolean exists(final URI uri)
  {
    // The prefix test admits http and https. It is case-sensitive, so a scheme written as "HTTP"
    // returns false.
    if (uri.getScheme() == null || !uri.getScheme().startsWith("http"))
    {
      return false;
    }

    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) uri.toURL().openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setRequestMethod("HEAD");
      // Only exactly 200 counts; any other code, such as 204 or 404, yields false.
      final boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
      return ok;
    }
    catch (final Exception e)
    {
      return false;
    }
    finally
    {
      if (connection != null)
      {
        // Disconnects in every path that opened a connection, including when reading the response
        // fails.
        connection.disconnect();
      }
    }
  }
}
