package de.cytetix.projectdoc.atlassian.confluence;

/**
 * Unchecked, so callers do not have to declare it.
 */
public class ProjectdocException extends RuntimeException {
  /**
   * The ID used to identify this class when serializing.
   */
  private static final long serialVersionUID = 1L;

  public ProjectdocException(final String message) {
    super(message);
  }

  public ProjectdocException(final String message, final Throwable cause) {
    super(message, cause);
  }

}
