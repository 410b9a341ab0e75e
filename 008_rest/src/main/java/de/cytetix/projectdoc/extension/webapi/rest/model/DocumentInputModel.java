/*
 * Input model for adding a document, either unmarshalled from XML or built from an existing
 * document. The document-based constructors copy that document's properties and sections, filtered
 * by name and by the requested expand types, with properties converted according to the resource
 * mode. Every add method folds the added model's hashCode into an integer tag, which createTag
 * turns into a weak entity tag. validate asks each property and section for an error message and
 * collects the non-null ones in a ValidationReport.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyNameFilter;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.IdentifiedContent;
import de.cytetix.projectdoc.extension.webapi.rest.docs.ContentAttachedPropertiesDocument;
import de.cytetix.projectdoc.extension.webapi.rest.types.ExpandType;
import de.cytetix.projectdoc.extension.webapi.rest.types.ExpandTypes;
import de.cytetix.projectdoc.extension.webapi.rest.types.ResourceMode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.EntityTag;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The resource capturing the details to add a new document.
 */
@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentInputModel {
  /**
   * An identifier of the document to be typically used in URLs.
   */
  @XmlAttribute
  private Long id;

  /**
   * The properties of the document.
   */
  @XmlElement(name = "property")
  private List<PropertyInputModel> properties;

  /**
   * The sections of the document.
   */
  @XmlElement(name = "section")
  private List<SectionInputModel> sections;

  /**
   * Excluded from XML and set only by the document-based constructor, so it stays null for models
   * built from input or from an id.
   */
  @XmlTransient
  private Date lastModified;

  /**
   * Running sum seeded with 37, to which each added property or section adds its hashCode.
   * Addition commutes, so the result does not depend on insertion order, and int overflow simply
   * wraps around. Example: adding models with hash codes 100 and 5 gives 142.
   */
  @XmlTransient
  private int tag = 37;

  public DocumentInputModel() {
    // needed for deserialization
  }

  /**
   * Sets only the id; the property and section lists stay null until a getter or add method
   * creates them.
   */
  public DocumentInputModel(final Long id) {
    this.id = id;
  }

  public DocumentInputModel(final PropertyNameFilter propertyNameFilter,
      final ExpandTypes expandTypes, final ResourceMode mode,
      final ContentAttachedPropertiesDocument document) {
    // An empty selection list makes the delegate take the all-properties branch.
    this(new ArrayList<String>(0), propertyNameFilter, expandTypes, mode,
        document);
  }

  public DocumentInputModel(final List<String> selectedProperties,
      final PropertyNameFilter propertyNameFilter,
      final ExpandTypes expandTypes, final ResourceMode mode,
      final ContentAttachedPropertiesDocument document) {
    this(Long.valueOf(document.getDocumentId()));
    lastModified = document.getLastModificationDate();
    final String documentUrl = document.getUrl();

    // With no names selected, every document property passing the name filter is added when
    // PROPERTY is expanded, and every content section whose marker passes the filter is added when
    // SECTION is expanded; the two checks are independent.
    if (selectedProperties.isEmpty()) {
      final Set<DocumentProperty> properties = document
          .getProjectdocDocument().getProperties();
      this.properties = new ArrayList<>(properties.size());

      if (expandTypes.expand(ExpandType.PROPERTY)) {
        for (final DocumentProperty property : properties) {
          if (propertyNameFilter.acceptName(property.getName())) {
            addDocumentProperty(mode, property);
          }
        }
      }

      if (expandTypes.expand(ExpandType.SECTION)) {
        for (final IdentifiedContent content : document.getContents()) {
          if (propertyNameFilter.acceptName(content.getMarker())) {
            addDocumentSection(documentUrl, content);
          }
        }
      }
    } else if (expandTypes.expandsAny(ExpandType.PROPERTY, ExpandType.SECTION)) {
      // With names selected and PROPERTY or SECTION expanded, each name is resolved first as a
      // property, and only when no property has that name is it looked up as a content section.
      // Sections found this way skip the name filter.
      this.properties = new ArrayList<>(selectedProperties.size());

      for (final String propertyName : selectedProperties) {
        final DocumentProperty property = document.getProperty(propertyName);
        if (property != null) {
          if (expandTypes.expand(ExpandType.PROPERTY)
              && propertyNameFilter.acceptName(property.getName())) {
            addDocumentProperty(mode, property);
          }
        } else if (expandTypes.expand(ExpandType.SECTION)) {
          // The lookup may return null; the private addDocumentSection ignores that case.
          final IdentifiedContent content =
              document.getContents().getContent(propertyName);
          addDocumentSection(documentUrl, content);
        }
      }
    }
  }

  /**
   * Null content is dropped, so an unresolved section name adds nothing to the list or the tag.
   */
  private void addDocumentSection(final String documentUrl,
      final IdentifiedContent content) {
    if (content != null) {
      final SectionInputModel sectionModel = SectionInputModel.create(
          documentUrl, content);
      addDocumentSection(sectionModel);
    }
  }

  /**
   * Also used by the constructor; the section's hashCode is added to the tag before the section is
   * stored.
   */
  public void addDocumentSection(final SectionInputModel sectionModel) {
    tag += sectionModel.hashCode();
    getSections().add(sectionModel);
  }

  private void addDocumentProperty(final ResourceMode mode,
      final DocumentProperty property) {
    final PropertyInputModel propertyModel;
    // RENDERED and NORMALIZED_RENDERED pick the matching factory; any other mode keeps the
    // property's original value.
    switch (mode) {
    case RENDERED:
      propertyModel = PropertyInputModel.rendered(property);
      break;
    case NORMALIZED_RENDERED:
      propertyModel = PropertyInputModel.normalizedRendered(property);
      break;
    default:
      propertyModel = PropertyInputModel.original(property);
      break;
    }
    tag += propertyModel.hashCode();
    getProperties().add(propertyModel);
  }

  public Long getId() {
    return id;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  /**
   * Creates the list on first access, so callers get a list they can add to rather than null.
   */
  public List<PropertyInputModel> getProperties() {
    if (properties == null) {
      properties = new ArrayList<PropertyInputModel>();
    }

    return properties;
  }

  /**
   * Maps each property name to its value; when two properties share a name, the later one in the
   * list wins.
   */
  public Map<String, String> getPropertiesMap() {
    final Map<String, String> map = new HashMap<String, String>();

    for (final PropertyInputModel model : getProperties()) {
      map.put(model.getName(), model.getValue());
    }

    return map;
  }

  public List<SectionInputModel> getSections() {
    if (sections == null) {
      sections = new ArrayList<SectionInputModel>();
    }

    return sections;
  }

  @SuppressFBWarnings("EI_EXPOSE_REP")
  public Date getLastModified() {
    return lastModified;
  }

  public int getTag() {
    return tag;
  }

  /**
   * The decimal tag becomes a weak entity tag, e.g. a tag of 142 gives W/"142".
   */
  public EntityTag createTag() {
    return new EntityTag(String.valueOf(tag), true);
  }

  public void addDocumentProperty(final String name, final String value,
      final String controls, final PropertyLocator.Position position) {
    final PropertyInputModel propertyModel = new PropertyInputModel(name,
        value, controls, position);
    tag += propertyModel.hashCode();
    getProperties().add(propertyModel);
  }

  public void addDocumentProperty(final String name, final String value,
      final String controls, final String position, final String ref) {
    final PropertyInputModel propertyModel = new PropertyInputModel(null,
        name, value, controls, position, ref);
    tag += propertyModel.hashCode();
    getProperties().add(propertyModel);
  }

  /**
   * Delegates with a null ref, so the tag is updated the same way as in the five-argument
   * overload.
   */
  public void addDocumentProperty(final String name, final String value,
      final String controls, final String position) {
    addDocumentProperty(name, value, controls, position, null);
  }

  // ********************************* Validation ******************************

  public static final class ValidationReport {
    /**
     * Holds one entry per non-null message, in the order they were reported.
     */
    private final List<String> messages = new ArrayList<String>();

    private void addMessage(final String message) {
      if (message != null) {
        messages.add(message);
      }
    }

    /**
     * A report with no messages counts as valid, including the one built for a null model.
     */
    public boolean isValid() {
      return messages.isEmpty();
    }

    @Override
    public String toString() {
      final StringBuilder buffer;
      {
        final int capacity = 512;
        buffer = new StringBuilder(capacity);
      }

      // Each message is followed by a newline, so an empty report prints as an empty string.
      for (final String message : messages) {
        buffer.append(message).append('\n');
      }

      return buffer.toString();
    }
  }

  /**
   * Properties are checked before sections; a null result from a child's validate means no problem
   * and is dropped by addMessage.
   */
  public ValidationReport validate() {
    final ValidationReport report = new ValidationReport();

    for (final PropertyInputModel property : getProperties()) {
      final String message = property.validate();
      report.addMessage(message);
    }

    for (final SectionInputModel section : getSections()) {
      final String message = section.validate();
      report.addMessage(message);
    }

    return report;
  }

  /**
   * A null model yields an empty report, which isValid treats as valid.
   */
  public static ValidationReport validate(final DocumentInputModel model) {
    if (model != null) {
      return model.validate();
    }

    return new ValidationReport();
  }

  @Override
  public String toString() {
    final StringBuilder buffer;
    {
      final int capacity = 8 * 1024;
      buffer = new StringBuilder(capacity);
    }

    // Going through the getters here creates empty lists for a model whose lists were still null.
    buffer.append(id).append(":\n properties: ").append(getProperties())
        .append("\n sections: ").append(getSections());

    return buffer.toString();
  }
}
