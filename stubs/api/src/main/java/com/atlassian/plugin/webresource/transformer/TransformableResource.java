/* Stand-in for the Atlassian plugin framework's TransformableResource (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

/**
 * The resource handed to a transformer: the next resource of the transformer chain.
 */
public class TransformableResource
{
  private final DownloadableResource nextResource;

  public TransformableResource(final DownloadableResource nextResource)
  {
    this.nextResource = nextResource;
  }

  public DownloadableResource nextResource()
  {
    return nextResource;
  }
}
