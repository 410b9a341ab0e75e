package de.cytetix.projectdoc.atlassian.confluence.tools.attachment;

/**
 * Indicates that the content of an attached file is unknown and cannot be
 * parsed.
 */
public class UnknownContentTypeException extends Exception {
  private static final long serialVersionUID = 1L;

  private final String fileNameExtension;

  public UnknownContentTypeException(final String fileNameExtension) {
    // The message repeats the extension exactly as given, which may be null.
    super("Unknown file extension: " + fileNameExtension);
    this.fileNameExtension = fileNameExtension;
  }

  public String getFileNameExtension() {
    return fileNameExtension;
  }
}
