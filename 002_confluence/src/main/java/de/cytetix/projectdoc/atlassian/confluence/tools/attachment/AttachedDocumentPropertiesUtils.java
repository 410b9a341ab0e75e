package de.cytetix.projectdoc.atlassian.confluence.tools.attachment;

/**
 * Utitlities to process attached source documents that are processed for
 * additional document properties.
 */
public class AttachedDocumentPropertiesUtils {
  private static final String MARKER_PROPERTY_NAME_PREFIX = "-projectdoc";

  private static final String CONTROL_STRING_ID = "-attached-source:";

  private AttachedDocumentPropertiesUtils() {
    // prevent construction
  }

  /**
   * The result is the control string prefix followed by the id as given; a null id appends the
   * text "null".
   */
  public static final String createControlString(final String id) {
    return CONTROL_STRING_ID + id;
  }

  /**
   * The marker name is the prefix followed by the control string, so the same id yields both
   * names.
   */
  public static String createMarkerPropertyName(final String id) {
    return MARKER_PROPERTY_NAME_PREFIX + createControlString(id);
  }
}
