/*
 * Holds the state for one Subversion macro render: the macro context, the resolved information
 * system, an optional subfolder and an output buffer. createUri assembles the repository URI from
 * these, and append and createContent collect and return rendered markup. Each createSubversion
 * call makes a new instance, so buffered content is not shared between renders.
 */
package de.cytetix.projectdoc.extension.infosys.macros.subversion;

import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;

import java.net.URI;
import java.net.URISyntaxException;

class Subversion
{
  // ********************************* Fields *********************************

  private final ProjectdocMacroContext macroContext;

  private final InformationSystem system;

  /**
   * Starts with room for 256 characters and grows as markup is appended.
   */
  private final StringBuilder buffer = new StringBuilder(256);

  private final String subfolder;

  // ****************************** Initializer *******************************

  // ****************************** Constructor *******************************

  Subversion(final ProjectdocMacroContext macroContext,
      final InformationSystem system, final String subfolder)
  {
    this.macroContext = macroContext;
    this.system = system;
    this.subfolder = subfolder;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  ProjectdocMacroContext getMacroContext()
  {
    return macroContext;
  }

  URI createUri(final String project, final String file) throws URISyntaxException
  {
    final URI baseUri = system.getUrl();
    final String service = macroContext.getProperty("subversion-service", null);

    // Segments are concatenated in a fixed order. With base B, service S, subfolder "lib", project
    // "core-1.2" and file "pom.xml", the result is B + S + "/lib/core-1.2/pom.xml". The service
    // value is joined with no slash of its own, so it must carry any separator it needs.
    final URI uri = LinkValidator.create(baseUri.toString()
        + (service != null ? service : "")
        + (subfolder != null ? '/' + subfolder : "") + '/' + project
        + (file != null ? '/' + file : ""));
    return uri;
  }

  Subversion append(final String content)
  {
    buffer.append(content);
    return this;
  }

  String createContent()
  {
    return buffer.toString();
  }

  // --- object basics ------------------------------------------------------

  // ******************************** Factories *******************************

}
