/*
 * Collects the HTML for one Hudson link. createUri joins the information system's base URL, a
 * service path configurable through the hudson-service property, the job and an optional
 * subservice. The chained append calls fill a buffer that createContent returns. The buffer is
 * never reset, so each instance serves a single rendering.
 */
package de.cytetix.projectdoc.extension.infosys.macros.hudson;

import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;

import java.net.URI;

class Hudson
{
  private final ProjectdocMacroContext macroContext;

  private final InformationSystem system;

  private final String subservice;

  private final StringBuilder buffer = new StringBuilder(256);

  Hudson(final ProjectdocMacroContext macroContext,
      final InformationSystem system, final String subservice)
  {
    this.macroContext = macroContext;
    this.system = system;
    this.subservice = subservice;
  }

  ProjectdocMacroContext getMacroContext()
  {
    return macroContext;
  }

  URI createUri(final String job) throws IllegalArgumentException
  {
    final URI baseUri = system.getUrl();
    final String service = macroContext.getProperty("hudson-service", "/job");
    // With base URL B, the default service "/job", job "core" and subservice "ws" this yields
    // "B/job/core/ws"; a null subservice drops the last segment.
    final URI uri =
        LinkValidator.create(baseUri.toString() + service + '/' + job
            + (subservice != null ? '/' + subservice : ""));
    return uri;
  }

  Hudson append(final String content)
  {
    buffer.append(content);
    return this;
  }

  String createContent()
  {
    return buffer.toString();
  }
}
