package de.cytetix.projectdoc.atlassian.confluence.persistence;

/**
 * Signals to creators of new documents that there already exists a document for
 * the entity referenced by the key.
 */
public class NotUniqueException extends PersistenceException {
  // ********************************* Fields *********************************

  // --- constants --------------------------------------------------------

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

  // ****************************** Constructors ******************************

  public NotUniqueException(final String message) {
    super(message);
  }

  public NotUniqueException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates a new instance with a given message.
   * 
   * @param type
   *          the document type whose properties instance is not unique.
   * @param count
   *          the number of found instances.
   * @param id
   *          the ID of the document.
   */
  public NotUniqueException(final String type, final int count,
      final long id) {
    // Example: type "note", count 2, id 42 gives "Found 2 instanced of type 'note' for  ID '42'."
    this(String.format("Found %s instanced of type '%s' for  ID '%s'.",
        count, type, id));
  }
}
