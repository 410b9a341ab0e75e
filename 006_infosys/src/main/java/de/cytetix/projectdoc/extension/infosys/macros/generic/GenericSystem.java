/*
 * Collects the HTML of one macro run and builds resource URIs relative to an information system's
 * base URL. The base macro creates an instance, renderLink appends to its buffer, and execute
 * reads the result with createContent.
 */
package de.cytetix.projectdoc.extension.infosys.macros.generic;

import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;

import java.net.URI;

/**
 * An information system itself without any features to connect with particular
 * features of an information system.
 */
public class GenericSystem {
  // ********************************* Fields *********************************

  protected final ProjectdocMacroContext macroContext;

  protected final InformationSystem system;

  /**
   * Holds the output of one macro run; it grows beyond 256 characters as needed.
   */
  private final StringBuilder buffer = new StringBuilder(256);

  // ****************************** Initialization ****************************

  public GenericSystem(final ProjectdocMacroContext macroContext,
      final InformationSystem system) {
    this.macroContext = macroContext;
    this.system = system;
  }

  public ProjectdocMacroContext getMacroContext() {
    return macroContext;
  }

  public String getId() {
    return system.getId();
  }

  public String getType() {
    return system.getType();
  }

  /**
   * file must not be null; the macros pass "" for a missing file. LinkValidator.create may reject
   * the joined string with IllegalArgumentException.
   */
  public URI createUri(final String file) throws IllegalArgumentException {
    final String url = system.getUrl().toString();
    final String delimiter =
        macroContext.getParameter(AbstractGenericSystemLinkMacro.PARAM_DELIMITER, "/");

    if (delimiter.length() == 1 && !url.endsWith(delimiter)
        && !file.startsWith(delimiter)) {
      return LinkValidator.create(url + delimiter + file);
    }

    return LinkValidator.create(url + file);
  }

  /**
   * Returns this so calls can be chained, as the link macro does.
   */
  public GenericSystem append(final String content) {
    buffer.append(content);
    return this;
  }

  public GenericSystem append(final char c) {
    buffer.append(c);
    return this;
  }

  public String createContent() {
    return buffer.toString();
  }
}
