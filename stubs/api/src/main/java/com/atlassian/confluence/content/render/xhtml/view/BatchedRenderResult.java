/* Stand-in for Confluence's BatchedRenderResult (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml.view;

import java.util.List;

/**
 * The results of one batched render request, one per fragment in request order.
 */
public class BatchedRenderResult
{
  private final List<RenderResult> results;

  public BatchedRenderResult(final List<RenderResult> results)
  {
    this.results = results;
  }

  public List<RenderResult> getResults()
  {
    return results;
  }
}
