/*
 * Builds URIs to PNG images of Enterprise Architect diagrams by appending a file name made from an
 * element id to the system's base URL. A blank id yields the base URL itself.
 */
package de.cytetix.projectdoc.extension.infosys.macros.ea;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;
import de.cytetix.projectdoc.extension.infosys.macros.generic.GenericSystem;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a system for Enterprise Architect diagrams provided as PNG
 * images.
 */
public class EaImageSystem extends GenericSystem
{

  public EaImageSystem(final ProjectdocMacroContext macroContext,
      final InformationSystem system)
  {
    super(macroContext, system);
  }

  @Override
  public URI createUri(final String eaid) throws IllegalArgumentException
  {
    // Plain string concatenation, so the base URL's trailing form is kept exactly as configured.
    final URI uri =
        LinkValidator.create(system.getUrl().toString() + createFileName(eaid));
    return uri;
  }

  private String createFileName(final String eaid)
  {
    if (StringUtils.isBlank(eaid))
    {
      return "";
    }
    // Trace: "{1A2B-3C}" becomes " 1A2B_3C " with dashes as underscores and braces as spaces, then
    // "1A2B_3C", giving "/EAID_1A2B_3C.png".
    final String normalized =
        Utils.trim(StringUtils.replaceChars(eaid, "-{}", "_  "));
    final String fileName = "/EAID_" + normalized + ".png";
    return fileName;
  }

}
