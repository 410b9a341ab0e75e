/*
 * Accepts URIs only when their scheme is one of eight: http, https, ftp, ftps, mailto, nntp, news
 * and irc, compared case-sensitively. The boolean checks return false for unparsable strings,
 * while checkValidScheme and create throw IllegalArgumentException. Before checking, the
 * two-argument create prefixes a relative path with the base URL and one slash.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.link;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class LinkValidator
{
  private static final List<String> SCHEME_WHITELIST =
      Collections.unmodifiableList(Arrays.asList("http", "https", "ftp",
          "ftps", "mailto", "nntp", "news", "irc"));

  public static boolean hasValidScheme(final String uriString)
  {
    try
    {
      final URI uri = new URI(uriString);
      return hasValidScheme(uri);
    }
    catch (final URISyntaxException e)
    {
      return false;
    }
  }

  public static void checkValidScheme(final String uriString)
      throws IllegalArgumentException
  {
    if (!hasValidScheme(uriString))
    {
      throw new IllegalArgumentException(
          "Invalid scheme for URL. Supported schemes are: " + SCHEME_WHITELIST);
    }
  }

  public static URI create(String baseUrl, String path)
      throws IllegalArgumentException
  {
    final URI pageUri = URI.create(path);
    final boolean isAbsoluteUrl = pageUri.isAbsolute();
    final String url = isAbsoluteUrl
        ? path
        : baseUrl + (baseUrl.endsWith("/") ? "" : "/") + path;

    return create(url);
  }

  public static URI create(final String url) throws IllegalArgumentException
  {
    final URI uri = URI.create(url);
    // Relative URIs have no scheme and are returned unchecked, although hasValidScheme would
    // report false for them.
    if (uri.isAbsolute() && !hasValidScheme(uri))
    {
      throw new IllegalArgumentException(
          "Invalid scheme for URL. Supported schemes are: " + SCHEME_WHITELIST);
    }

    return uri;
  }

  public static boolean hasValidScheme(final URI uri)
  {
    return SCHEME_WHITELIST.contains(uri.getScheme());
  }
}
