/* Stand-in for SAL's RequestFactory (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.net;

import com.atlassian.plugins.whitelist.OutboundWhitelist;

/**
 * Creates HTTP requests; they reach only the hosts on the outbound whitelist.
 */
public class RequestFactory
{
  private final OutboundWhitelist outboundWhitelist;

  public RequestFactory(final OutboundWhitelist outboundWhitelist)
  {
    this.outboundWhitelist = outboundWhitelist;
  }

  public Request createRequest(final Request.MethodType methodType, final String url)
  {
    return new Request(methodType, url, outboundWhitelist);
  }
}
