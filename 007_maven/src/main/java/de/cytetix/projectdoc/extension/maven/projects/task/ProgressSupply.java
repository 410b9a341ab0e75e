package de.cytetix.projectdoc.extension.maven.projects.task;

/**
 * Supplies the information how many steps an entity will take to accomplish its
 * work.
 */
public interface ProgressSupply
{
  // ********************************* Fields *********************************

  // ****************************** Initializer *******************************

  // ****************************** Inner Classes *****************************

  // *********************************** API **********************************

  // --- get&set --------------------------------------------------------------

  int getTotalSteps();

  // --- to string ------------------------------------------------------------

  // --- business -------------------------------------------------------------
}
