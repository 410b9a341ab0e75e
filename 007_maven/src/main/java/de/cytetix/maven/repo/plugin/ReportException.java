package de.cytetix.maven.repo.plugin;

import de.cytetix.maven.repo.client.RepositoryException;

/**
 * Signals that a report, such as a plugin descriptor or the build metadata, could not be read from
 * an artifact.
 */
public class ReportException extends RepositoryException
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  // ****************************** Initializer *******************************

  public ReportException(final String message, final Throwable cause)
  {
    super(message, cause);
  }
}
