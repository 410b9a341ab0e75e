package de.cytetix.projectdoc.atlassian.confluence.admin.reindex;

import com.atlassian.core.util.ProgressMeter;

/**
 * Carries one reindex run's config and progress meter, keeping a processed page counter next to
 * the meter and a flag for whether the run has all privileges.
 */
public class ReindexContext
{
  // ********************************* Fields *********************************

  private final ProgressMeter progress;

  private final ReindexConfig config;

  /**
   * Counts processed pages; the meter receives a copy of this value on each increment.
   */
  private transient int pageCount;

  private boolean hasAllPrivileges;
  // ***************************** Initialization *****************************

  public ReindexContext(final ReindexConfig config)
  {
    this(new ProgressMeter(), config);
  }

  /**
   * Only this constructor sets hasAllPrivileges; the other constructors leave it false.
   */
  public ReindexContext(final ReindexConfig config, final boolean hasAllPrivileges)
  {
    this(new ProgressMeter(), config);
    this.hasAllPrivileges = hasAllPrivileges;
  }

  public ReindexContext(final ProgressMeter progress,
      final ReindexConfig config)
  {
    this.progress = progress;
    this.config = config;
  }

  // **************************** Business Methods ****************************

  String getName()
  {
    return config.getName();
  }

  ReindexConfig getConfig()
  {
    return this.config;
  }

  void setPageTotal(final int pageTotal)
  {
    progress.setTotalObjects(pageTotal);
  }

  /**
   * Read back from the meter, so it reflects the last setPageTotal call.
   */
  int getPageTotal()
  {
    return progress.getTotal();
  }

  void setStatus(final String status)
  {
    progress.setStatus(status);
  }

  int getProcessedPageCount()
  {
    return pageCount;
  }

  void setCompletedSuccessfully(final boolean completedSuccessfully)
  {
    progress.setCompletedSuccessfully(completedSuccessfully);
  }

  public boolean hasAllPrivileges()
  {
    return hasAllPrivileges;
  }

  void incrementPageCount()
  {
    // The pre-increment means the first call reports 1 to the meter.
    progress.setCurrentCount(++pageCount);
  }
}
