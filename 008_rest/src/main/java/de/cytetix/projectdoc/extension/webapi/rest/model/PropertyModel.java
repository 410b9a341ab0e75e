/*
 * Represents one property of a document for REST output: its name, value and controls, optionally
 * with the owning document's ID and URL. Which value is stored depends on the factory, which reads
 * the original, rendered or normalized rendered value from a DocumentProperty; create chooses
 * among the three by ResourceMode. The tag and last modified date are marked XmlTransient, so they
 * never appear in the serialized form; the tag feeds getETag. Equality covers name, value and
 * controls only.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.extension.webapi.rest.types.ResourceMode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.ws.rs.core.EntityTag;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

/**
 * The model for a property.
 *
 */
@XmlRootElement(name = "property")
@XmlAccessorType(XmlAccessType.FIELD)
@SuppressFBWarnings("URF_UNREAD_FIELD")
public class PropertyModel
{
  // ********************************* Feature ********************************

  // --- members --------------------------------------------------------------

  @XmlAttribute(name = "document-id")
  private Long id;

  @XmlElement
  private String name;

  @XmlElement
  private String value;

  @XmlElement
  private String controls;

  @XmlElement(name = "document-url")
  private String documentUrl;

  /**
   * Held as a private copy and not serialized.
   */
  @XmlTransient
  private Date lastModifiedDate;

  /**
   * Raw entity tag value; getETag wraps it, and it is excluded from serialization.
   */
  @XmlTransient
  private String tag;

  // --- construction ---------------------------------------------------------

  public PropertyModel()
  {
    // required for JAXB
  }

  public PropertyModel(String tag, Date lastModifiedDate, String propertyName,
      String propertyValue, String controls)
  {
    // Document ID and URL stay null, so JAXB leaves them out of the output.
    this(null, tag, lastModifiedDate, propertyName, propertyValue, controls,
        null);
  }

  public PropertyModel(Long id, String tag, Date lastModifiedDate,
      String propertyName, String propertyValue, String controls,
      String documentUrl)
  {
    this.id = id;
    this.tag = tag;
    // Copies the mutable Date so later changes to the caller's instance do not alter this model.
    this.lastModifiedDate = lastModifiedDate != null
        ? new Date(lastModifiedDate.getTime())
        : null;
    this.name = propertyName;
    this.value = propertyValue;
    this.controls = controls;
    this.documentUrl = documentUrl;
  }

  // --- get&set --------------------------------------------------------------

  public Long getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  public String getControls()
  {
    return controls;
  }

  // --- business -------------------------------------------------------------

  public static PropertyModel create(ResourceMode mode, Long documentId,
      String tag, Date lastModifiedDate, String documentUrl,
      DocumentProperty property)
  {
    // A null mode throws NullPointerException from the switch. RENDERED and ORIGINAL are matched
    // explicitly; every other mode falls through to the normalized rendered value.
    switch (mode)
    {
      case RENDERED:
        return rendered(documentId, tag, lastModifiedDate, documentUrl,
            property);
      case ORIGINAL:
        return original(documentId, tag, lastModifiedDate, documentUrl,
            property);
      default:
        return normalizedRendered(documentId, tag, lastModifiedDate,
            documentUrl, property);
    }
  }

  /**
   * These three overloads omit the document ID and URL; the overloads below add them.
   */
  public static PropertyModel original(String tag, Date lastModifiedDate,
      DocumentProperty property)
  {
    return new PropertyModel(tag, lastModifiedDate, property.getName(),
        property.getOriginalValue(), property.getControlsAsString());
  }

  public static PropertyModel rendered(String tag, Date lastModifiedDate,
      DocumentProperty property)
  {
    return new PropertyModel(tag, lastModifiedDate, property.getName(),
        property.getRenderedValue(), property.getControlsAsString());
  }

  public static PropertyModel normalizedRendered(String tag,
      Date lastModifiedDate, DocumentProperty property)
  {
    return new PropertyModel(tag, lastModifiedDate, property.getName(),
        property.getNormalizedRenderedValue(), property.getControlsAsString());
  }

  public static PropertyModel original(Long documentId, String tag,
      Date lastModifiedDate, String documentUrl, DocumentProperty property)
  {
    return new PropertyModel(documentId, tag, lastModifiedDate,
        property.getName(), property.getOriginalValue(),
        property.getControlsAsString(), documentUrl);
  }

  public static PropertyModel rendered(Long documentId, String tag,
      Date lastModifiedDate, String documentUrl, DocumentProperty property)
  {
    return new PropertyModel(documentId, tag, lastModifiedDate,
        property.getName(), property.getRenderedValue(),
        property.getControlsAsString(), documentUrl);
  }

  public static PropertyModel normalizedRendered(Long documentId, String tag,
      Date lastModifiedDate, String documentUrl, DocumentProperty property)
  {
    return new PropertyModel(documentId, tag, lastModifiedDate,
        property.getName(), property.getNormalizedRenderedValue(),
        property.getControlsAsString(), documentUrl);
  }

  @CheckForNull
  public EntityTag getETag()
  {
    // Without a tag there is no entity tag, so callers must handle a null result.
    if (tag == null)
    {
      return null;
    }
    // Created as a weak tag (second argument true); for example, the tag abc is written as W/"abc"
    // in a header.
    return new EntityTag(tag, true);
  }

  // --- object basics --------------------------------------------------------

  @Override
  public int hashCode()
  {
    // Kept consistent with equals. ID, URL, tag and date are left out, so the same property read
    // from two documents hashes and compares equal.
    return Objects.hash(name, value, controls);
  }

  @Override
  public boolean equals(Object object)
  {
    if (this == object)
    {
      return true;
    }
    else if (object == null || getClass() != object.getClass())
    {
      return false;
    }

    final PropertyModel other = (PropertyModel) object;
    return Objects.equals(this.name, other.name)
        && Objects.equals(this.value, other.value)
        && Objects.equals(this.controls, other.controls);
  }

  @Override
  public String toString()
  {
    // A null value prints as empty and blank controls are dropped; for example, name a with a null
    // value and controls c gives "a= (c)".
    return name + '=' + Objects.toString(value, "")
        + (StringUtils.isNotBlank(controls) ? " (" + controls + ')' : "");
  }
}
