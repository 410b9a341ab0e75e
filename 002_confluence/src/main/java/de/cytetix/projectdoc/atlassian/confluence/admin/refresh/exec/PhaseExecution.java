package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec;

import com.atlassian.confluence.pages.Page;

/**
 * The execution of a phase.
 */
public interface PhaseExecution {

  /**
   * @return the human consumable name of the phase.
   */
  String getName();

  /**
   * @return the weight of the phase.
   */
  int getWeight();

  /**
   * Executes the phase.
   *
   * @return the result of the phase.
   */
  PhaseExecutionReport execute();

  /**
   * Executes the phase for a specific page.
   *
   * @param page the page to execute the phase for.
   *
   * @return the result of the phase.
   */
  PhaseExecutionReport execute(Page page);

}
