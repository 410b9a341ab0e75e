/*
 * Carries one property of a patch request as bound through JAXB: the target document ID, the
 * property name, value and controls. It also holds a position keyword and a reference property
 * name that together say where the property goes. The position stays a raw string until
 * getPosition or getLocator parses it, so bad input fails only then. Static factories copy the
 * original, rendered or normalized rendered value of a DocumentProperty. validate and toLog
 * support checking and logging an instance.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The input model for a patched property.
 *
 */
@XmlRootElement(name = "property")
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyInputModel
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

  @XmlElement
  private String position;

  /**
   * Optional name of the property the position is relative to; when blank, getLocator(String) uses
   * its argument instead.
   */
  @XmlElement(name = "ref")
  private String referenceProperty;

  // --- construction ---------------------------------------------------------

  public PropertyInputModel()
  {
    // required for JAXB
  }

  public PropertyInputModel(String propertyName, String propertyValue,
      String controls)
  {
    // Leaves the ID, position and reference property null.
    this(null, propertyName, propertyValue, controls, null);
  }

  public PropertyInputModel(String propertyName, String propertyValue,
      String controls, PropertyLocator.Position position)
  {
    this(null, propertyName, propertyValue, controls, position);
  }

  public PropertyInputModel(Long id, String propertyName, String propertyValue,
      String controls, PropertyLocator.Position position)
  {
    this.id = id;
    this.name = propertyName;
    this.value = propertyValue;
    this.controls = controls;
    // Stores the enum's string form, which getPosition later parses back; a null position stays
    // null.
    this.position = position != null ? position.toString() : null;
  }

  public PropertyInputModel(Long id, String propertyName, String propertyValue,
      String controls, String position, String referenceProperty)
  {
    this.id = id;
    this.name = propertyName;
    this.value = propertyValue;
    this.controls = controls;
    // Unlike the enum-based constructor, this one takes the position string as given without
    // checking it.
    this.position = position;
    this.referenceProperty = referenceProperty;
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

  public String getPositionString()
  {
    return position;
  }

  public PropertyLocator.Position getPosition() throws IllegalArgumentException
  {
    // Parses the stored string on each call; text that does not match raises
    // IllegalArgumentException, as declared.
    return PropertyLocator.Position.toPosition(position);
  }

  // --- business -------------------------------------------------------------

  public static PropertyInputModel original(DocumentProperty property)
  {
    return new PropertyInputModel(property.getName(),
        property.getOriginalValue(), property.getControlsAsString());
  }

  public static PropertyInputModel rendered(DocumentProperty property)
  {
    return new PropertyInputModel(property.getName(),
        property.getRenderedValue(), property.getControlsAsString());
  }

  public static PropertyInputModel normalizedRendered(DocumentProperty property)
  {
    return new PropertyInputModel(property.getName(),
        property.getNormalizedRenderedValue(), property.getControlsAsString());
  }

  public PropertyLocator getLocator()
  {
    // Passing the field itself as the default means a blank reference stays blank in the locator.
    return getLocator(referenceProperty);
  }

  public PropertyLocator getLocator(String defaultReferenceProperty)
  {
    // Parsed first, so an invalid position throws before any reference or locator is built.
    final PropertyLocator.Position position = getPosition();
    final PropertyLocator.PropertyRef propertyRef =
        new PropertyLocator.PropertyRef(
            StringUtils.isBlank(referenceProperty)
                ? defaultReferenceProperty
                : referenceProperty);
    final PropertyLocator locator = new PropertyLocator(position, propertyRef);
    return locator;
  }

  String validate()
  {
    if (StringUtils.isBlank(name))
    {
      return "Name is missing for property with value '"
          + StringUtils.defaultString(value, "<none>") + "' and controls '"
          + StringUtils.defaultString(controls, "<none>") + "'.";
    }
    return null;
  }

  public String toLog()
  {
    // For example, name a, value b, controls c, position after and reference x give "a=b (c):
    // after/x". Without controls, position and reference the result is "a=b: ".
    return name + '=' + value
        + (StringUtils.isNotBlank(controls) ? " (" + controls + ")" : "") + ": "
        + (StringUtils.isNotBlank(position) ? position : "")
        + (StringUtils.isNotBlank(referenceProperty)
            ? "/" + referenceProperty
            : "");
  }

  // --- object basics --------------------------------------------------------

  @Override
  public String toString()
  {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
  }
}
