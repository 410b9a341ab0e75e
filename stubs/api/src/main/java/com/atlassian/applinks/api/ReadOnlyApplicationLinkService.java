/* Stand-in for the Atlassian platform's ReadOnlyApplicationLinkService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.applinks.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the application links the host lists (none by default).
 */
public class ReadOnlyApplicationLinkService
{
  private final List<ReadOnlyApplicationLink> applicationLinks;

  public ReadOnlyApplicationLinkService(final List<ReadOnlyApplicationLink> applicationLinks)
  {
    this.applicationLinks = Collections.unmodifiableList(new ArrayList<>(applicationLinks));
  }

  public Iterable<ReadOnlyApplicationLink> getApplicationLinks()
  {
    return applicationLinks;
  }
}
