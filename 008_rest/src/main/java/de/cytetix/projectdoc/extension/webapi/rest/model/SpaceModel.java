/*
 * Builds the serializable view of a space: its id as an XML attribute and one SpacePropertyModel
 * per property as repeated property elements, while an entity tag and last-modified date are kept
 * out of the XML output. The constructor that takes a space and its properties walks the list
 * once, folding each property model's hash into the tag and passing each property to
 * LastModifiedCalculator, which keeps the latest date seen across distinct source spaces. getETag
 * and getLastModified expose these values; the other constructors leave the tag at 37 and the date
 * null.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model;

import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpacePropertiesSource;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.EntityTag;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The model to serialize a space.
 */
@XmlRootElement(name = "space")
@XmlAccessorType(XmlAccessType.FIELD)
public class SpaceModel implements Model
{
  // ********************************* Fields *********************************

  /**
   * The identifier of the space.
   */
  @XmlAttribute
  private Long id;

  /**
   * The properties of the space.
   */
  @XmlElement(name = "property")
  private List<SpacePropertyModel> properties;

  /**
   * The last modified date of the properties.
   */
  @XmlTransient
  private Date lastModified;

  /**
   * Seed for the entity tag: it stays 37 when no properties are added, and each property hash is
   * added to it.
   */
  @XmlTransient
  private int tag = 37;

  // ****************************** Initializer *******************************

  public SpaceModel()
  {
    // nothing to do.
  }

  /**
   * Sets only the id, so properties and lastModified stay null.
   */
  public SpaceModel(Long id)
  {
    this.id = id;
  }

  public SpaceModel(Space space, List<SpaceProperty> spaceProperties)
  {
    // The space id is boxed and stored through the id-only constructor.
    this(Long.valueOf(space.getId()));

    // Sized to the input so the list holds exactly one model per given property, in input order.
    this.properties = new ArrayList<>(spaceProperties.size());

    final LastModifiedCalculator calc = new LastModifiedCalculator();

    for (final SpaceProperty spaceProperty : spaceProperties)
    {
      final SpacePropertyModel propertyModel =
          new SpacePropertyModel(spaceProperty);

      // Summing makes the tag independent of property order and wraps silently on int overflow;
      // property hashes 100 and -40 give 37 + 100 - 40 = 97.
      this.tag += propertyModel.hashCode();

      // Only the first property seen for each source space key contributes that space's date.
      calc.visit(spaceProperty);

      properties.add(propertyModel);
    }

    // Read after the loop so it reflects every visited source space.
    this.lastModified = calc.getLastModifiedDate();
  }

  // ****************************** Inner Classes *****************************

  /**
   * Computes the last modification date from the visited properties of a space.
   */
  private static final class LastModifiedCalculator
  {
    /**
     * Set.add returns false for a key already present, which skips spaces that supply several
     * properties.
     */
    private final Set<String> visitedSpaceKeys = new HashSet<>();

    private Date lastModifiedDate;

    /**
     * Properties without a source space are ignored here and do not affect the date.
     */
    private void visit(SpaceProperty spaceProperty)
    {
      final SpacePropertiesSource source = spaceProperty.getSpace();
      if (source != null)
      {
        final String spaceKey = source.getKey();
        final boolean notVisited = visitedSpaceKeys.add(spaceKey);
        if (notVisited)
        {
          final Date sourceDate = source.getLastModified();
          // Keeps the latest date: a strictly later source date replaces the current one, while an
          // equal or earlier one does not.
          if (lastModifiedDate == null || lastModifiedDate.before(sourceDate))
          {
            this.lastModifiedDate = sourceDate;
          }
        }
      }
    }

    private Date getLastModifiedDate()
    {
      // With no source date recorded, such as for an empty property list, the current time is
      // returned, so this path never yields null.
      return lastModifiedDate != null ? lastModifiedDate : new Date();
    }
  }

  // ***************************** Accessors / Mutators ***********************

  public Long getId()
  {
    return id;
  }

  public void setId(Long id)
  {
    this.id = id;
  }

  public List<SpacePropertyModel> getProperties()
  {
    return properties;
  }

  @Override
  @SuppressFBWarnings("EI_EXPOSE_REP")
  public Date getLastModified()
  {
    return lastModified;
  }

  @Override
  public EntityTag getETag()
  {
    // Builds a weak entity tag from the decimal tag value; for example, 97 becomes W/"97" in the
    // header.
    return new EntityTag(String.valueOf(tag), true);
  }

  // ****************************** Object Support ****************************

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
  }
}
