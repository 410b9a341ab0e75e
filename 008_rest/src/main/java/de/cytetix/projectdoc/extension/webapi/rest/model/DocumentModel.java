/*
 * Output model describing one document, built from a ContentAttachedPropertiesDocument. The
 * single-argument constructor copies id, space key, title and a revision-based tag; the full
 * constructors then add property and section models chosen by name filter, expand types and the
 * renderer's mode. Each property and section model is created with the document's tag and
 * last-modified date, and getETag exposes the tag as a weak entity tag. Map views index the
 * properties by name and the sections by title.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyNameFilter;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.IdentifiedContent;
import de.cytetix.projectdoc.extension.webapi.rest.docs.ContentAttachedPropertiesDocument;
import de.cytetix.projectdoc.extension.webapi.rest.types.ExpandType;
import de.cytetix.projectdoc.extension.webapi.rest.types.ExpandTypes;
import de.cytetix.projectdoc.extension.webapi.rest.types.ResourceMode;
import de.cytetix.projectdoc.extension.webapi.rest.types.RevisionTagUtils;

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
 * The resource capturing the details of a document.
 *
 */
@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentModel implements Model {
  /**
   * An identifier of the document to be typically used in URLs.
   */
  @XmlAttribute
  private Long id;

  /**
   * Space key and title are excluded from XML and only filled by the document-based constructors.
   */
  @XmlTransient
  private String spaceKey;

  @XmlTransient
  private String title;

  /**
   * The properties of the document.
   */
  @XmlElement(name = "property")
  private List<PropertyModel> properties = new ArrayList<>();

  /**
   * The sections of the document.
   */
  @XmlElement(name = "section")
  private List<SectionModel> sections = new ArrayList<>();

  @XmlTransient
  private Date lastModified;

  /**
   * String tag derived from the document's revision tag via RevisionTagUtils; handed to every
   * property and section model at creation.
   */
  @XmlTransient
  private String tag;

  public DocumentModel() {
    // needed for deserialization
  }

  /**
   * Copies identity and tag only; properties and sections stay empty and lastModified stays null.
   */
  public DocumentModel(final ContentAttachedPropertiesDocument document) {
    this.id = document.getDocumentId();
    this.spaceKey = document.getSpaceKey();
    this.title = document.getDisplayTitle();
    this.tag = RevisionTagUtils.createTag(document.getRevisionTag());
  }

  public DocumentModel(final PropertyNameFilter propertyNameFilter,
      final ExpandTypes expandTypes, final SectionModel.Renderer renderer,
      final ContentAttachedPropertiesDocument document) {
    this(new ArrayList<String>(0), propertyNameFilter, expandTypes, renderer,
        document);
  }

  public DocumentModel(final List<String> selectedProperties,
      final PropertyNameFilter propertyNameFilter,
      final ExpandTypes expandTypes, final SectionModel.Renderer renderer,
      final ContentAttachedPropertiesDocument document) {
    this(document);

    // lastModified must be set before any model is added, because property and section models
    // receive it at creation; the tag was already set by the delegated constructor.
    lastModified = document.getLastModificationDate();
    final String documentUrl = document.getUrl();

    // Same selection rules as DocumentInputModel: with no names given, all filtered properties and
    // sections are added according to the expand types.
    if (selectedProperties.isEmpty()) {
      final Set<DocumentProperty> properties = document
          .getProjectdocDocument().getProperties();
      this.properties = new ArrayList<>(properties.size());

      if (expandTypes.expand(ExpandType.PROPERTY)) {
        for (final DocumentProperty property : properties) {
          if (propertyNameFilter.acceptName(property.getName())) {
            addDocumentProperty(renderer.getMode(), property);
          }
        }
      }

      if (expandTypes.expand(ExpandType.SECTION)) {
        for (final IdentifiedContent content : document.getContents()) {
          if (propertyNameFilter.acceptName(content.getMarker())) {
            addDocumentSection(renderer, document.getDocumentId(), documentUrl,
                content);
          }
        }
      }
    } else if (expandTypes.expandsAny(ExpandType.PROPERTY, ExpandType.SECTION)) {
      this.properties = new ArrayList<>(selectedProperties.size());

      // Each selected name is tried as a property first and as a content section only if no
      // property has that name; sections found this way bypass the name filter, and unknown names
      // add nothing.
      for (final String propertyName : selectedProperties) {
        final DocumentProperty property = document.getProperty(propertyName);
        if (property != null) {
          if (expandTypes.expand(ExpandType.PROPERTY)
              && propertyNameFilter.acceptName(property.getName())) {
            addDocumentProperty(renderer.getMode(), property);
          }
        } else if (expandTypes.expand(ExpandType.SECTION)) {
          final IdentifiedContent content =
              document.getContents().getContent(propertyName);
          if (content != null) {
            addDocumentSection(renderer, document.getDocumentId(), documentUrl,
                content);
          }
        }
      }
    }
  }

  /**
   * Unlike DocumentInputModel, adding a section or document property here leaves the tag
   * unchanged.
   */
  private void addDocumentSection(final SectionModel.Renderer renderer,
      final Long documentId, final String documentUrl,
      final IdentifiedContent content) {
    final SectionModel sectionModel = SectionModel.create(documentId, tag,
        lastModified, documentUrl, renderer, content);
    sections.add(sectionModel);
  }

  private void addDocumentProperty(final ResourceMode mode,
      final DocumentProperty property) {
    final PropertyModel propertyModel;
    // Modes other than RENDERED and NORMALIZED_RENDERED fall back to the original value.
    switch (mode) {
    case RENDERED:
      propertyModel = PropertyModel.rendered(tag, lastModified, property);
      break;
    case NORMALIZED_RENDERED:
      propertyModel = PropertyModel.normalizedRendered(tag, lastModified,
          property);
      break;
    default:
      propertyModel = PropertyModel.original(tag, lastModified, property);
      break;
    }
    properties.add(propertyModel);
  }

  public Long getId() {
    return id;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public String getSpaceKey() {
    return spaceKey;
  }

  public String getTitle() {
    return title;
  }

  public List<PropertyModel> getProperties() {
    return properties;
  }

  public Map<String, String> getPropertiesMap() {
    final Map<String, String> map = new HashMap<String, String>();

    for (final PropertyModel model : getProperties()) {
      map.put(model.getName(), model.getValue());
    }

    return map;
  }

  /**
   * Maps each property name to its whole model; with duplicate names the later entry wins.
   */
  public Map<String, PropertyModel> getPropertiesModelMap() {
    final Map<String, PropertyModel> map = new HashMap<String, PropertyModel>();

    for (final PropertyModel model : getProperties()) {
      map.put(model.getName(), model);
    }

    return map;
  }

  public List<SectionModel> getSections() {
    return sections;
  }

  /**
   * Keys sections by title; of several sections sharing a title only the last is kept.
   */
  public Map<String, SectionModel> getSectionModelMap() {
    final Map<String, SectionModel> map = new HashMap<String, SectionModel>();

    for (final SectionModel model : getSections()) {
      map.put(model.getTitle(), model);
    }

    return map;
  }

  @Override
  @SuppressFBWarnings("EI_EXPOSE_REP")
  public Date getLastModified() {
    return lastModified;
  }

  public String getTag() {
    return tag;
  }

  @Override
  public EntityTag getETag() {
    // Without a tag there is no entity tag, and callers get null.
    if (tag == null) {
      return null;
    }
    return new EntityTag(tag, true);
  }

  public void addDocumentProperty(final String name, final String value,
      final String controls) {
    final PropertyModel propertyModel = new PropertyModel(tag, lastModified,
        name, value, controls);
    // Because tag is a String, += appends the hash code's decimal digits, e.g. "abc" and a hash of
    // 42 give "abc42"; the property model itself was created with the tag as it was before this
    // change.
    tag += propertyModel.hashCode();
    properties.add(propertyModel);
  }
}
