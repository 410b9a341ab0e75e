/*
 * Pairs the results of starting the reindex and refresh tasks so the response builders can receive
 * both together. Despite the field names, each field holds a whole LongRunningTaskResult, meaning
 * either an id or an error message, not a bare id.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.longrun;

/**
 * Holds the results of starting the reindex and refresh long running tasks.
 */
public class ReindexRefreshSiteToken
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final LongRunningTaskResult longRunningTaskReindexId;

  private final LongRunningTaskResult longRunningTaskRefreshId;

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  public ReindexRefreshSiteToken(LongRunningTaskResult reindexResult,
      LongRunningTaskResult refreshResult)
  {
    // There is no null check here. ReindexRefreshSiteResponse.create and
    // LongRunningTaskHtmlResponsePage call methods on both results, so each result must be
    // non-null.
    this.longRunningTaskReindexId = reindexResult;
    this.longRunningTaskRefreshId = refreshResult;
  }

  // ****************************** Inner Classes *****************************

  // ****************************** Inherited Methods *************************

  // ********************************* Methods ********************************

  // --- get&set --------------------------------------------------------------

  public LongRunningTaskResult getLongRunningTaskReindexId()
  {
    return longRunningTaskReindexId;
  }

  public LongRunningTaskResult getLongRunningTaskRefreshId()
  {
    return longRunningTaskRefreshId;
  }

  // --- to String/HashCode/Equals --------------------------------------------

  @Override
  public String toString()
  {
    // Produces "ReindexId=<reindex>, RefreshId=<refresh>", filling each part with that result's
    // own toString.
    return "ReindexId=" + longRunningTaskReindexId + ", RefreshId="
        + longRunningTaskRefreshId;
  }
}
