package de.cytetix.projectdoc.atlassian.confluence.webapi.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A system property with its value; ordered by name.
 */
public class SystemProperty implements Comparable<SystemProperty> {
  /**
   * Field names double as XML attribute names, so renaming a field changes the serialized form.
   */
  @XmlAttribute
  private String name;
  /**
   * Null if the property is not set.
   */
  @XmlAttribute
  private String value;

  /**
   * JAXB needs the no-argument constructor to create instances before filling fields.
   */
  @SuppressWarnings("unused")
  public SystemProperty() {
    // required for JAXB
  }

  public SystemProperty(final String name, final String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public int compareTo(final SystemProperty o) {
    // Compares names by character value, case-sensitively, so 'Z' orders before 'a'. A null name,
    // as left by the no-argument constructor, throws NullPointerException.
    return name.compareTo(o.name);
  }
}
