/*
 * Builds the link to an artifact on an artifact server and collects the rendered markup. createUri
 * joins the information system's base URL, a service path and a rendering of the descriptor chosen
 * by the repository id. append chains fragments into a shared buffer, and createContent returns
 * everything appended so far, so callers append all parts before reading it.
 */
package de.cytetix.projectdoc.extension.infosys.macros.nexus;

import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

class Nexus
{
  // --- constants ------------------------------------------------------------

  private static final String NEXUS_DEFAULT_REPO_ID = "nexus-default-repo-id";

  private static final String NEXUS_SERVICE = "nexus-service";

  // --- members --------------------------------------------------------------

  private final ProjectdocMacroContext macroContext;
  private final InformationSystem system;
  private final String nexusRepoId;

  private final StringBuilder buffer = new StringBuilder(256);

  // --- constructors ---------------------------------------------------------

  Nexus(final ProjectdocMacroContext macroContext,
      final InformationSystem system, final String nexusRepoId)
  {
    this.macroContext = macroContext;
    this.system = system;
    this.nexusRepoId = nexusRepoId;
  }

  // --- general --------------------------------------------------------------

  URI createUri(final ArtifactDescriptor descriptor)
      throws IllegalArgumentException
  {
    final URI baseUri = system.getUrl();
    final URI uri;
    // A non-blank repository id passed in wins; otherwise the nexus-default-repo-id property is
    // used, falling back to central. The ids *, $ and # select other URL layouts, and in each
    // branch the nexus-service property replaces the default service path.
    final String nexusRepoId =
        StringUtils.isNotBlank(this.nexusRepoId) ? this.nexusRepoId
            : macroContext.getProperty(NEXUS_DEFAULT_REPO_ID, "central");

    if ("*".equals(nexusRepoId))
    {
      final String service =
          macroContext.getProperty(NEXUS_SERVICE, "");
      final String request = descriptor.toPath();
      uri = LinkValidator.create(baseUri.toString() + service + '/' + request);
    }
    else if ("$".equals(nexusRepoId))
    {
      // For the central system the search query is used, e.g. base + /search?q=g:org.example...;
      // any other system gets a remotecontent filepath built from toPath.
      if ("central".equals(system.getId()))
      {
        final String searchService = macroContext.getProperty(NEXUS_SERVICE, "/search");

        final String searchRequest = descriptor.toSearchQuery();

        uri = LinkValidator.create(
            baseUri.toString() + searchService + '?' + searchRequest);
      }
      else
      {
        final String service =
            macroContext.getProperty(NEXUS_SERVICE, "/remotecontent?filepath=");
        final String request = descriptor.toPath();
        uri = LinkValidator.create(baseUri.toString() + service + request);
      }
    }
    else if ("#".equals(nexusRepoId))
    {
      final String service =
          macroContext.getProperty(NEXUS_SERVICE, "/artifact");
      final String request = descriptor.toArtifactPath();
      uri = LinkValidator.create(baseUri.toString() + service + '/' + request);
    }
    else
    {
      // Any other id becomes the r argument of the redirect service, followed by the request
      // arguments, e.g. .../redirect?r=central&g=org.example&a=lib&e=jar&v=1.0.
      final String service =
          macroContext.getProperty(NEXUS_SERVICE,
              "/service/local/artifact/maven/redirect?r=" + nexusRepoId);
      final String request = descriptor.toRequestArguments();
      uri = LinkValidator.create(baseUri.toString() + service + '&' + request);
    }

    return uri;
  }

  // --- rendering ------------------------------------------------------------

  Nexus append(final String content)
  {
    buffer.append(content);

    return this;
  }

  String createContent()
  {
    return buffer.toString();
  }
}
