/*
 * Collects properties into one in-memory ProjectdocDocument: the property callbacks write the
 * name, original value and controls into it, and createDocument stamps the doctype and delegate
 * set so far onto that same object and returns it. Section properties are skipped, blank names are
 * logged and dropped, and version, clear and abort do nothing. Instances come only from the static
 * create factory. Because createDocument and createTemporaryDocumentCopy both return the one
 * internal document, later tracking keeps changing documents already handed out.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValueType;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyTracker;
import de.cytetix.projectdoc.atlassian.confluence.document.TrackingException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryPropertyTracker implements PropertyTracker {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * The logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(InMemoryPropertyTracker.class);

  /**
   * The single target document; apart from its ID, it starts empty and is filled only through the
   * tracking callbacks.
   */
  private final ProjectdocDocument document;

  private final String displayTitle;

  private final String defaultSpaceKey;

  /**
   * Doctype and delegate are held here and copied onto the document only when createDocument runs.
   */
  private String doctype;

  private ProjectdocDocument delegate;

  // ****************************** Constructors ******************************

  private InMemoryPropertyTracker(final long documentId,
      final String displayTitle, final String defaultSpaceKey) {
    // The document gets only the ID; display title and default space key stay in this tracker and
    // are not written into the document.
    this.document = new ProjectdocDocument(documentId);
    this.displayTitle = displayTitle;
    this.defaultSpaceKey = defaultSpaceKey;
  }

  // ********************************* Methods ********************************

  // --- get&set --------------------------------------------------------------

  @Override
  public void setVersion(int version) {
    // not required in this implementation
  }

  @Override
  public long getDocumentId() {
    // The ID is read back from the document, which received it in the constructor.
    return document.getConfluenceDocumentId();
  }

  @Override
  public void setDoctype(final String doctype) {
    this.doctype = doctype;
  }

  @Override
  public String getDoctype() {
    return doctype;
  }

  @Override
  public ProjectdocDocument getDelegate() {
    return delegate;
  }

  @Override
  public void setDelegate(ProjectdocDocument delegate) {
    this.delegate = delegate;
  }

  @Override
  public String getDisplayTitle() {
    return displayTitle;
  }

  @Override
  public String getDefaultSpaceKey() {
    return defaultSpaceKey;
  }

  // --- business -------------------------------------------------------------

  public static InMemoryPropertyTracker create(final long documentId,
      final String displayTitle, final String defaultSpaceKey) {
    // The only way to get an instance, since the constructor is private.
    final InMemoryPropertyTracker tracker =
        new InMemoryPropertyTracker(documentId, displayTitle, defaultSpaceKey);
    return tracker;
  }

  // --- PropertyTracker ---

  /**
   * @see PropertyTracker#property(DocumentProperty, int)
   */
  @Override
  public void property(final DocumentProperty property, final int position)
      throws TrackingException {
    // Sections are not tracked as properties and return before anything is written.
    if (property.isSection()) {
      return;
    }
    // The original value is stored, not a rendered one; value type and validity are passed on, but
    // the target overload ignores them.
    property(property.getName(), property.getOriginalValue(),
        property.getControlsAsString(), position, property.getValueType(),
        property.isValid());
  }

  @Override
  public void emptyProperty(String name, String controlsAsString, int position)
      throws TrackingException {
    // An empty property is stored as an empty string; the UNKNOWN type and the true validity flag
    // do not affect what is stored.
    property(name, "", controlsAsString, position,
        DocumentPropertyValueType.UNKNOWN, true);
  }

  /**
   * @see PropertyTracker#property(DocumentProperty, String, int)
   */
  @Override
  public void property(final DocumentProperty property,
      final String newControlsAsString, final int position)
      throws TrackingException {
    if (property.isSection()) {
      return;
    }
    // Same as the two-argument form, except that the given controls string replaces the property's
    // own controls.
    property(property.getName(), property.getOriginalValue(),
        newControlsAsString, position, property.getValueType(),
        property.isValid());
  }

  @Override
  public void property(final String name, final String value,
      final String controls, final int position,
      DocumentPropertyValueType type, boolean valid)
      throws TrackingException {
    // Null, empty and whitespace-only names are logged and skipped rather than thrown; position
    // appears only in log messages, and type and valid are not used.
    if (StringUtils.isBlank(name)) {
      LOG.error("Property name must not be blank: {} - {} - {}",
          new Object[] {value, controls, position});
      return;
    }
    try {
      // An IllegalArgumentException from put is logged as a blank normalized name and the property
      // is dropped, so one bad name does not abort tracking.
      document.put(name, value, controls);
    } catch (IllegalArgumentException e) {
      LOG.error("Normalized property name must not be blank: {} - {} - {}",
          new Object[] {value, controls, position});
    }

  }

  @Override
  public void addControls(final String propertyName, final String controls) {
    this.document.addControls(propertyName, controls);
  }

  @Override
  public boolean hasControl(final String propertyName,
      final String controlName) {
    // An unknown property name yields false instead of an error.
    final DocumentProperty property = document.getProperty(propertyName);
    if (property != null) {
      return property.hasControl(controlName);
    }
    return false;
  }

  @Override
  public boolean hasProperty(final String propertyName) {
    return document.hasProperty(propertyName);
  }

  /**
   * @see PropertyTracker#createTemporaryDocumentCopy()
   */
  @Override
  public ProjectdocDocument createTemporaryDocumentCopy()
      throws TrackingException {
    return createDocument();
  }

  /**
   * @see PropertyTracker#createDocument()
   */
  @Override
  public ProjectdocDocument createDocument() throws TrackingException {
    // Doctype and delegate are applied only at this point, so values set after a call reach the
    // document only on the next call.
    document.setDoctype(doctype);
    document.setDelegate(delegate);
    return document;
  }

  /**
   * @see PropertyTracker#clearProperties()
   */
  @Override
  public void clearProperties() {
  }

  @Override
  public void abort() {
  }
}
