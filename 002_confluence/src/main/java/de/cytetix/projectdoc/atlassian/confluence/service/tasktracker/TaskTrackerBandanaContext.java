/*
 * Supplies the Bandana context in which the store keeps its per-space task lists. A single shared
 * INSTANCE is used, with a fixed context key and no parent context, so no values are inherited
 * from another context.
 */
package de.cytetix.projectdoc.atlassian.confluence.service.tasktracker;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

public class TaskTrackerBandanaContext implements KeyedBandanaContext
{
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  private static final String KEY =
      "de.cytetix.projectdoc.atlassian.confluence.service.tasktracker";

  public static final TaskTrackerBandanaContext INSTANCE =
      new TaskTrackerBandanaContext();

  // ********************************* Methods ********************************

  // --- interface ------------------------------------------------------------

  @Override
  public BandanaContext getParentContext()
  {
    return null;
  }

  @Override
  public boolean hasParentContext()
  {
    return false;
  }

  @Override
  public String getContextKey()
  {
    return KEY;
  }
}
