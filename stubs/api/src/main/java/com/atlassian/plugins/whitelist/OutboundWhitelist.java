/* Stand-in for the plugin framework's OutboundWhitelist (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugins.whitelist;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Allows outbound requests only to the hosts the host setting lists.
 */
public class OutboundWhitelist
{
  private final Set<String> hosts;

  /**
   * @param hosts the host names (or addresses) requests may go to, e.g. {@code 127.0.0.1}.
   */
  public OutboundWhitelist(final Collection<String> hosts)
  {
    this.hosts = hosts.stream().map(host -> host.toLowerCase(Locale.ROOT))
        .collect(Collectors.toSet());
  }

  public boolean isAllowed(final URI uri)
  {
    final String host = uri.getHost();
    return host != null && hosts.contains(host.toLowerCase(Locale.ROOT));
  }
}
