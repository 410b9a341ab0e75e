/*
 * Holds one space property for XML output as the source space key, the property name and the
 * normalized rendered value. The converting constructor copies these from a SpaceProperty, leaving
 * source or value null when the space or the document property is missing, and then caches the
 * content hash as the entity tag. hashCode and equals both compare the same three serialized
 * fields, and SpaceModel sums these hashes into its own tag.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpacePropertiesSource;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;

import java.util.Objects;

import javax.ws.rs.core.EntityTag;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The model to serialize a property of a space.
 */
@XmlRootElement(name = "property")
@XmlAccessorType(XmlAccessType.FIELD)
public class SpacePropertyModel
{
  // ********************************* Fields *********************************

  /**
   * The source of the property.
   * <p>
   * Typically the space key.
   * </p>
   */
  @XmlElement
  private String source;

  /**
   * The name of the property.
   */
  @XmlElement
  private String name;

  /**
   * The value of the property.
   */
  @XmlElement
  private String value;

  /**
   * The value for an entity tag.
   */
  @XmlTransient
  private int tag = 37;

  // ****************************** Initializer *******************************

  public SpacePropertyModel()
  {
    // nothing to do.
  }

  public SpacePropertyModel(SpaceProperty property)
  {
    final SpacePropertiesSource source = property.getSpace();
    // When there is no source space, source stays null and toString leaves out the "key: " prefix.
    if (source != null)
    {
      this.source = source.getKey();
    }
    this.name = property.getName();
    final DocumentProperty documentProperty = property.getProperty();
    // When there is no document property, value stays null; toString then prints it as empty text.
    if (documentProperty != null)
    {
      this.value = documentProperty.getNormalizedRenderedValue();
    }

    // This must run after the three fields are assigned, because hashCode reads them; the tag
    // field itself is not part of the hash.
    this.tag = hashCode();
  }

  // ***************************** Accessors / Mutators ***********************

  public String getSource()
  {
    return source;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  public EntityTag getETag()
  {
    // Weak tag from the cached hash; instances made with the no-arg constructor report the seed
    // 37.
    return new EntityTag(String.valueOf(tag), true);
  }

  // ****************************** Object Support ****************************

  @Override
  public int hashCode()
  {
    // Objects.hash accepts null elements, so properties without a source or value still hash
    // consistently with equals.
    return Objects.hash(source, name, value);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null || getClass() != obj.getClass())
    {
      return false;
    }
    final SpacePropertyModel other = (SpacePropertyModel) obj;
    return Objects.equals(source, other.source)
        && Objects.equals(name, other.name)
        && Objects.equals(value, other.value);
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // @formatter:off
    return (source != null ? source + ": " : "")
        + Objects.toString(name)
        + '='
        + Objects.toString(value, "");
    // @formatter:on
  }
}
