package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.AbstractPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;

import java.util.Arrays;
import java.util.List;

/**
 * Runs a number of task executions in a batch and does not increment the count
 * after each execution. This is left to the nested {@link PhaseExecution} part
 * of the batch.
 */
public class BatchPhaseExecution
    extends AbstractPhaseExecution
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * All phases executions of this batch execution.
   */
  private final List<PhaseExecution> phaseExecutions;

  // ****************************** Initializer *******************************

  /**
   * Default constructor.
   *
   * @param i18n
   *          used to translate messages.
   * @param name
   *          the name of the phase used to update the progress.
   * @param report
   *          a collector of messages that can be presented to users.
   * @param pages
   *          the enumeration of pages.
   * @param phaseExecutions
   *          all sub-phases to execute.
   */
  public BatchPhaseExecution(I18NBean i18n, String name,
      PhaseExecutionReport report, ConfluencePageIterator pages,
      PhaseExecution... phaseExecutions)
  {
    // Arrays.asList gives a fixed-size view backed by the varargs array.
    super(i18n, name, report, pages);
    // Any null element would fail in getWeight or execute.
    this.phaseExecutions = Arrays.asList(phaseExecutions);
  }

  /**
   * Default constructor.
   *
   * @param i18n
   *          used to translate messages.
   * @param name
   *          the name of the phase used to update the progress.
   * @param report
   *          a collector of messages that can be presented to users.
   * @param pages
   *          the enumeration of pages.
   * @param phaseExecutions
   *          all sub-phases to execute.
   */
  public BatchPhaseExecution(I18NBean i18n, String name,
      PhaseExecutionReport report, ConfluencePageIterator pages,
      List<PhaseExecution> phaseExecutions)
  {
    super(i18n, name, report, pages);
    // The list is kept as given and not copied, so later changes by the caller are seen by this
    // batch.
    this.phaseExecutions = phaseExecutions;
  }

  // ********************************* Methods *********************************

  // --- get&set --------------------------------------------------------------

  @Override
  public int getWeight()
  {
    // The batch weight is the sum of its sub-phase weights; for example sub-phases weighted 100
    // and 200 give 300.
    int weight = 0;
    for (final PhaseExecution execution : phaseExecutions)
    {
      weight += execution.getWeight();
    }
    return weight;
  }

  // --- business -------------------------------------------------------------

  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    // Sub-phases run in list order on the same page; each one advances progress itself, so this
    // method does not call increment.
    for (final PhaseExecution phaseExecution : phaseExecutions)
    {
      // Each sub-phase returns its own report, which is ignored; this batch returns its own
      // report.
      phaseExecution.execute(page);
    }
    return this.report;
  }
}
