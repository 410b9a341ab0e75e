/* Stand-in for SAL's Response (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A response received by a {@link Request}: status, headers and the whole body.
 */
public class Response
{
  // ***** Fields *****

  private final int statusCode;

  private final String statusText;

  private final Map<String, List<String>> headers;

  private final byte[] body;

  // ***** Constructors *****

  Response(final int statusCode, final String statusText,
      final Map<String, List<String>> headers, final byte[] body)
  {
    this.statusCode = statusCode;
    this.statusText = statusText;
    this.headers = headers;
    this.body = body;
  }

  // ***** Methods *****

  public int getStatusCode()
  {
    return statusCode;
  }

  public String getStatusText()
  {
    return statusText;
  }

  /**
   * True for a status code of 2xx.
   */
  public boolean isSuccessful()
  {
    return statusCode >= 200 && statusCode < 300;
  }

  /**
   * Returns the first value of the header with the name, in any case, or {@code null}.
   */
  public String getHeader(final String name)
  {
    for (final Map.Entry<String, List<String>> entry : headers.entrySet())
    {
      if (name.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty())
      {
        return entry.getValue().get(0);
      }
    }
    return null;
  }

  public InputStream getResponseBodyAsStream() throws ResponseException
  {
    return new ByteArrayInputStream(body);
  }
}
