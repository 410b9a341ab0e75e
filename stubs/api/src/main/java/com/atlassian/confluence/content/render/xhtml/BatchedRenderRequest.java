/* Stand-in for Confluence's BatchedRenderRequest (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

import java.util.List;

/**
 * Storage format fragments to convert to view in one context.
 */
public class BatchedRenderRequest
{
  // ********************************* Fields *********************************

  private final ConversionContext context;
  private final List<String> storageFragments;

  // ****************************** Initialization ****************************

  public BatchedRenderRequest(final ConversionContext context,
      final List<String> storageFragments)
  {
    this.context = context;
    this.storageFragments = storageFragments;
  }

  // ********************************* Methods ********************************

  public ConversionContext getContext()
  {
    return context;
  }

  public List<String> getStorageFragments()
  {
    return storageFragments;
  }
}
