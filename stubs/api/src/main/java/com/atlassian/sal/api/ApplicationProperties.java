/* Stand-in for SAL's ApplicationProperties (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api;

import java.net.URI;

/**
 * Answers the base URL and the version of the host application, both given by the host.
 */
public class ApplicationProperties
{
  // ***** Fields *****

  private final String baseUrl;

  private final String version;

  // ***** Constructors *****

  /**
   * @param baseUrl the absolute base URL the host serves on, e.g. {@code http://127.0.0.1:8090}.
   * @param version the version of the host application, e.g. {@code 7.19.0}.
   */
  public ApplicationProperties(final String baseUrl, final String version)
  {
    this.baseUrl = baseUrl;
    this.version = version;
  }

  // ***** Methods *****

  /**
   * Returns the base URL in the given form; the relative form is the path of the base URL.
   */
  public String getBaseUrl(final UrlMode urlMode)
  {
    if (urlMode == UrlMode.RELATIVE_CANONICAL)
    {
      final String path = URI.create(baseUrl).getRawPath();
      return path == null ? "" : path;
    }
    return baseUrl;
  }

  public String getVersion()
  {
    return version;
  }
}
