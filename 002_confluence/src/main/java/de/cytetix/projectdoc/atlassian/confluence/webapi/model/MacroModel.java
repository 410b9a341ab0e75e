/*
 * Describes one Confluence macro by name, parameters, body, body type and schema version, and
 * renders it as storage-format XHTML. JAXB fills the fields directly from XML attributes and
 * elements. toStorageFormat then writes an ac:structured-macro element, encoding the name,
 * parameter keys and values, and a plain-text body, while a rich-text body goes in unchanged.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.model;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;

/**
 * A minimal model to create new macros.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MacroModel implements Serializable {
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------

  private static final long serialVersionUID = 1L;

  // --- members --------------------------------------------------------

  @XmlAttribute(name = "name")
  private String name;

  /**
   * May stay null after unmarshalling when no parameters element was sent; getParameters, toString
   * and toStorageFormat all handle that case.
   */
  @XmlElement(name = "parameters")
  private Map<String, String> parameters;

  @XmlAttribute(name = "body")
  private String body;

  /**
   * Defaults to "RICH_TEXT"; any other value renders the body as an encoded plain-text body.
   */
  @XmlAttribute(name = "body-type")
  private String bodyType = "RICH_TEXT";

  /**
   * Written as the ac:schema-version attribute; stays 1 unless the input sets it.
   */
  @XmlAttribute(name = "schema-version")
  private int schemaVersion = 1;

  // --- bean methods ---------------------------------------------------

  public String getName() {
    return name;
  }

  /**
   * Replaces a null map with an empty HashMap and keeps it, so entries a caller adds to the
   * returned map show up in later rendering.
   */
  public Map<String, String> getParameters() {
    if (parameters == null) {
      parameters = new HashMap<String, String>();
    }

    return parameters;
  }

  @Nullable
  public String getBody() {
    return body;
  }

  // --- business -------------------------------------------------------

  @Override
  public String toString() {
    // The text is the name, then, if there are parameters, the map's own string form followed by
    // one indented key=value line per entry.
    final StringBuilder buffer = new StringBuilder(256);
    buffer.append(name);
    if (parameters != null && !parameters.isEmpty()) {
      buffer.append("\nparameters:").append(parameters);

      for (final Map.Entry<String, String> parameter : parameters.entrySet()) {
        buffer.append("\n  ").append(parameter.getKey()).append('=')
            .append(parameter.getValue());
      }
    }

    return buffer.toString();
  }

  /**
   * Example: name "info", parameter title=A&B and rich body "<p>x</p>" give an ac:structured-macro
   * with ac:name="info" and ac:schema-version="1", a parameter whose name and value pass through
   * EncodingUtils.htmlEncode, and the body inside ac:rich-text-body.
   */
  public String toStorageFormat() {
    final StringBuilder buffer = new StringBuilder(2048);

    buffer.append("<ac:structured-macro ac:name=\"")
        .append(EncodingUtils.htmlEncode(name)).append("\" ac:schema-version=\"")
        .append(schemaVersion).append("\">");

    // Parameters are written in the map's iteration order; a null map writes none.
    if (parameters != null) {
      for (final Map.Entry<String, String> parameter : parameters.entrySet()) {
        buffer.append("\n  <ac:parameter ac:name=\"")
            .append(EncodingUtils.htmlEncode(parameter.getKey())).append("\">")
            .append(EncodingUtils.htmlEncode(parameter.getValue()))
            .append("</ac:parameter>");
      }
    }

    // A null, empty or whitespace-only body leaves out the body element entirely.
    if (StringUtils.isNotBlank(body)) {
      // Rich text is appended unchanged because it is already markup; a plain-text body is
      // HTML-encoded instead.
      if ("RICH_TEXT".equals(bodyType)) {
        buffer.append("\n  <ac:rich-text-body>").append(body)
            .append("</ac:rich-text-body>");
      } else {
        buffer.append("\n  <ac:plain-text-body>")
            .append(EncodingUtils.htmlEncode(body))
            .append("</ac:plain-text-body>");
      }
    }

    buffer.append("\n</ac:structured-macro>");

    return buffer.toString();
  }
}
