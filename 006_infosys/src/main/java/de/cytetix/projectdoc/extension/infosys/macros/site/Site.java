/*
 * Builds the link target for a site system: the system's base URL, then the project group id,
 * artifact id and version from the macro context properties, then the file. Each of these parts is
 * appended with a leading slash only when it is non-blank. SiteLinkMacro creates instances through
 * createSystem and calls createUri while rendering.
 */
package de.cytetix.projectdoc.extension.infosys.macros.site;

import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;
import de.cytetix.projectdoc.extension.infosys.macros.generic.GenericSystem;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates the URL to access a site in an information system.
 */
public class Site extends GenericSystem
{
  // **************************** Initialization ******************************

  public Site(final ProjectdocMacroContext macroContext,
      final InformationSystem system)
  {
    super(macroContext, system);
  }

  // ********************************* Methods ********************************

  @Override
  public URI createUri(final String file) throws IllegalArgumentException
  {
    final StringBuilder buffer = new StringBuilder(128);
    buffer.append(system.getUrl());

    // The coordinates are included unless the server-root-based parameter is false; e.g. base B,
    // "org.x", "lib", "1.0" and file "index.html" give "B/org.x/lib/1.0/index.html", with the
    // group id's dots kept.
    if (macroContext.getPropertyAsBoolean(SiteLinkMacro.PARAM_WEBROOT_BASE,
        true))
    {
      final String groupId =
          macroContext.getPropertyAsString("project-group-id");
      if (StringUtils.isNotBlank(groupId))
      {
        buffer.append('/').append(groupId);
      }

      final String artifactId =
          macroContext.getPropertyAsString("project-artifact-id");
      if (StringUtils.isNotBlank(artifactId))
      {
        buffer.append('/').append(artifactId);
      }

      final String version =
          macroContext.getPropertyAsString("project-version");
      if (StringUtils.isNotBlank(version))
      {
        buffer.append('/').append(version);
      }
    }

    if (StringUtils.isNotBlank(file))
    {
      buffer.append('/').append(file);
    }

    final String uriString = buffer.toString();
    // The assembled string is turned into a URI by LinkValidator.create rather than by the URI
    // constructor.
    final URI uri = LinkValidator.create(uriString);
    return uri;
  }
}
