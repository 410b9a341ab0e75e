/*
 * Collects the HTML for one Javadoc link. createUri appends a relative element path to the
 * information system's base URL, separated by a slash. The chained append overloads for strings
 * and single characters fill a buffer that createContent returns. The buffer is never reset, so
 * each instance serves a single rendering.
 */
package de.cytetix.projectdoc.extension.infosys.macros.javadoc;

import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;

import java.net.URI;

class Javadoc
{
  private final ProjectdocMacroContext macroContext;

  private final InformationSystem system;

  private final StringBuilder buffer = new StringBuilder(256);

  Javadoc(final ProjectdocMacroContext macroContext,
      final InformationSystem system)
  {
    this.macroContext = macroContext;
    this.system = system;
  }

  ProjectdocMacroContext getMacroContext()
  {
    return macroContext;
  }

  URI createUri(final String elementPath) throws IllegalArgumentException
  {
    final URI baseUri = system.getUrl();
    final URI uri = LinkValidator.create(baseUri.toString() + '/' + elementPath);
    return uri;
  }

  Javadoc append(final String content)
  {
    buffer.append(content);
    return this;
  }

  public Javadoc append(char c)
  {
    buffer.append(c);
    return this;
  }

  String createContent()
  {
    return buffer.toString();
  }
}
