package de.cytetix.maven.repo.client;

/**
 * Signals that an artifact or a project could not be fetched from or built with the Maven
 * repositories of the configuration.
 */
public class RepositoryException extends RuntimeException
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  // ****************************** Initializer *******************************

  public RepositoryException(final String message, final Throwable cause)
  {
    super(message, cause);
  }
}
