package de.cytetix.projectdoc.atlassian.confluence.tools.http;

import com.atlassian.plugins.whitelist.OutboundWhitelist;

import de.cytetix.projectdoc.atlassian.confluence.tools.http.RestrictedUriException.RestrictionCauseCode;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Utilities to create URIs for outbound requests.
 */
public final class UriUtils {
  // ****************************** Constructors ******************************

  private UriUtils() {
    // prevent construction
  }

  // ********************************* Methods ********************************

  /**
   * Creates the URI for the URL and checks it against the outbound whitelist.
   *
   * @throws URISyntaxException if the URL is no valid URI.
   * @throws RestrictedUriException if the whitelist does not allow the URI.
   */
  public static URI createUri(final OutboundWhitelist outboundWhitelist,
      final String url) throws URISyntaxException, RestrictedUriException {
    // The URI constructor parses strictly, so a URL with spaces or other illegal characters fails
    // here before the whitelist is asked.
    final URI uri = new URI(url);
    // Only a URI the whitelist allows is returned; every other URI ends in an exception.
    if (!outboundWhitelist.isAllowed(uri)) {
      throw new RestrictedUriException(uri,
          RestrictionCauseCode.NOT_ON_WHITELIST);
    }
    return uri;
  }
}
