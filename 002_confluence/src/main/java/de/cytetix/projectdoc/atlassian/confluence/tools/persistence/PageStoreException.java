package de.cytetix.projectdoc.atlassian.confluence.tools.persistence;

/**
 * An exception when saving or updating a page failed.
 */
public class PageStoreException extends RuntimeException {
  /**
   * The {@link Serializable serialization} ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Create an exception.
   *
   * @param message the description of the cause.
   * @param cause the original cause.
   */
  public PageStoreException(String message, Throwable cause) {
    // Unchecked, so callers of the store helper need not declare it; the cause keeps the
    // underlying failure for the log.
    super(message, cause);
  }
}
