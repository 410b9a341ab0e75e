/*
 * Collects one Sonar link rendering: the macro context, the resolved information system, an
 * optional service path and query options, and a markup buffer. SonarMacro creates one per
 * execution, calls createUri, appends the anchor through append and finally reads createContent.
 */
package de.cytetix.projectdoc.extension.infosys.macros.sonar;

import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A project in a code quality server, collecting the rendered link.
 */
class Sonar
{
  // ********************************* Fields *********************************

  private final ProjectdocMacroContext macroContext;
  private final InformationSystem system;
  private final String service;
  private final String options;
  /**
   * Filled by the chained append calls and read once through createContent.
   */
  private final StringBuilder buffer = new StringBuilder(256);

  // **************************** Initialization ******************************

  Sonar(final ProjectdocMacroContext macroContext,
      final InformationSystem system, final String service, final String options)
  {
    this.macroContext = macroContext;
    this.system = system;
    this.service = service;
    this.options = options;
  }

  // ********************************* Methods ********************************

  ProjectdocMacroContext getMacroContext()
  {
    return macroContext;
  }

  URI createUri(final String project) throws URISyntaxException
  {
    final URI baseUri = system.getUrl();
    // An explicit service parameter wins over the "sonar-service" property, which itself defaults
    // to "/dashboard/index".
    final String service =
        this.service != null ? this.service : macroContext.getProperty(
            "sonar-service", "/dashboard/index");

    // The project and options are inserted as given, e.g. base B, default service, project
    // "org.x:lib" and options "id=1" give "B/dashboard/index/org.x:lib?id=1"; without options no
    // '?' is added.
    final URI uri =
        LinkValidator.create(baseUri.toString() + service + '/' + project
            + (options != null ? '?' + options : ""));
    return uri;
  }

  Sonar append(final String content)
  {
    buffer.append(content);
    return this;
  }

  String createContent()
  {
    return buffer.toString();
  }
}
