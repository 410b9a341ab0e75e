/* Stand-in for SAL's Request (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.net;

import com.atlassian.plugins.whitelist.OutboundWhitelist;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * An HTTP request made with the JDK's HTTP client. Only hosts on the outbound whitelist are
 * reached; redirects are not followed, so no other host is reached either.
 */
public class Request
{
  // ***** Fields *****

  private final MethodType methodType;

  private final String url;

  private final OutboundWhitelist outboundWhitelist;

  // ***** Constructors *****

  Request(final MethodType methodType, final String url,
      final OutboundWhitelist outboundWhitelist)
  {
    this.methodType = methodType;
    this.url = url;
    this.outboundWhitelist = outboundWhitelist;
  }

  // ***** Methods *****

  public void execute(final ResponseHandler<? super Response> handler)
      throws ResponseException
  {
    handler.handle(send());
  }

  public <R> R executeAndReturn(
      final ReturningResponseHandler<? super Response, R> handler)
      throws ResponseException
  {
    return handler.handle(send());
  }

  private Response send() throws ResponseException
  {
    try
    {
      final URI uri = new URI(url);
      if (!outboundWhitelist.isAllowed(uri))
      {
        throw new ResponseException("URL '" + url + "' is not on the outbound whitelist.");
      }
      final URL location = uri.toURL();
      final HttpURLConnection connection = (HttpURLConnection) location.openConnection();
      try
      {
        connection.setRequestMethod(methodType.name());
        connection.setInstanceFollowRedirects(false);
        final int statusCode = connection.getResponseCode();
        final InputStream in = statusCode >= 400 ? connection.getErrorStream()
            : connection.getInputStream();
        final byte[] body = in == null ? new byte[0] : readAll(in);
        return new Response(statusCode, connection.getResponseMessage(),
            connection.getHeaderFields(), body);
      }
      finally
      {
        connection.disconnect();
      }
    }
    catch (final IOException | URISyntaxException e)
    {
      throw new ResponseException("Request to '" + url + "' failed.", e);
    }
  }

  private static byte[] readAll(final InputStream in) throws IOException
  {
    try (InputStream stream = in)
    {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = stream.read(buffer)) != -1)
      {
        out.write(buffer, 0, count);
      }
      return out.toByteArray();
    }
  }

  // ***** Inner Classes *****

  /**
   * The HTTP method of a request.
   */
  public enum MethodType
  {
    GET;
  }
}
