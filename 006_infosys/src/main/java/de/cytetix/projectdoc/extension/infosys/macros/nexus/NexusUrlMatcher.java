/*
 * Converts the path-and-query suffix of a Nexus artifact URL into JSON for the information-system
 * Nexus macro, or returns null when the suffix has neither recognised shape. matchToJson checks
 * first for a redirect service URL with query parameters and then for a path-based content URL,
 * and hands the suffix to the matching parser. Both parsers reduce the artifact to a
 * colon-separated coordinate string through calcGav. They then pass it, with a parameter map and
 * the descriptor's system id, to MacroJsonUtils.createJson.
 */
package de.cytetix.projectdoc.extension.infosys.macros.nexus;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.extension.infosys.autoconvert.url.ByUrlMatcher;
import de.cytetix.projectdoc.extension.infosys.autoconvert.url.UrlDescriptor;
import de.cytetix.projectdoc.extension.infosys.util.MacroJsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Tries to match artifact URLs in Sonatype Nexus.
 */
public class NexusUrlMatcher implements ByUrlMatcher
{
  // ********************************* Methods ********************************

  @Override
  public void register(final Map<String, ByUrlMatcher> registry)
  {
    // The same instance is stored under both keys, so a lookup by either name reaches this
    // matcher.
    registry.put("nexus", this);
    registry.put("url-nexus", this);
  }

  @Override
  public boolean hasSignificantUrl()
  {
    return true;
  }

  @Override
  public String matchToJson(final SpaceAdminConsole console,
      final UrlDescriptor desc)
  {
    final String relativeUrl = desc.getUrlSuffix();
    // The redirect marker may sit anywhere in the suffix and is tested first, so a suffix that
    // also fits the content pattern is parsed as a service URL.
    final int serviceIndex = relativeUrl.indexOf("artifact/maven/redirect?");
    if (serviceIndex != -1)
    {
      return parseServiceUrl(desc, relativeUrl, serviceIndex);
    }

    // Requires "/service/", three non-empty segments and then "/content/", e.g.
    // "/service/local/repositories/releases/content/org/x/lib/1.0/lib-1.0.jar".
    if (relativeUrl.matches("^\\/service\\/[^/]+\\/[^/]+\\/[^/]+\\/content\\/.*"))
    {
      return parseContentUrl(desc, relativeUrl);
    }

    return null;
  }

  private String parseServiceUrl(final UrlDescriptor desc,
      final String relativeUrl, final int serviceIndex)
  {
    // 24 is the length of "artifact/maven/redirect?", so the parameters start right after the
    // question mark.
    final String params = relativeUrl.substring(serviceIndex + 24);
    final String[] tuples = params.split("&");

    final Map<String, String> paramMap = new HashMap<>();
    for (final String tuple : tuples)
    {
      final int index = tuple.indexOf('=');
      // Tuples without '=' or with an empty value such as "v=" are skipped; values are not
      // URL-decoded, and a repeated name overwrites the earlier value.
      if (index != -1 && index < tuple.length() - 1)
      {
        final String name = tuple.substring(0, index);
        final String value = tuple.substring(index + 1);

        if ("r".equals(name))
        {
          paramMap.put("nexus-repo-id", value);
        }
        else
        {
          paramMap.put(name, value);
        }

      }
    }

    // Removing the coordinate keys leaves only the repo id and any unknown parameters as macro
    // parameters; e.g. "r=releases&g=org.x&a=lib&v=1.0&e=war" gives {nexus-repo-id=releases} and
    // "org.x:lib:war:1.0".
    final String type = paramMap.remove("e");
    final String classifier = paramMap.remove("c");

    final String gav = calcGav(paramMap.remove("g"), paramMap.remove("a"),
        paramMap.remove("v"), type, classifier);
    return MacroJsonUtils.createJson("projectdoc-information-system-nexus-macro",
        desc.getSystemId(), paramMap, gav);
  }

  private String parseContentUrl(final UrlDescriptor desc,
      final String relativeUrl)
  {
    // Walking back from the last dot finds, in turn, the slash before the file name, the slash
    // before the version and the slash before the artifact id.
    final int dotIndex = relativeUrl.lastIndexOf('.');
    if (dotIndex == -1)
    {
      return null;
    }

    final int slashIndex = relativeUrl.lastIndexOf('/', dotIndex - 1);
    if (slashIndex == -1)
    {
      return null;
    }

    final int versionIndex = relativeUrl.lastIndexOf('/', slashIndex - 1);
    if (versionIndex == -1)
    {
      return null;
    }

    final int artifactIndex = relativeUrl.lastIndexOf('/', versionIndex - 1);
    if (artifactIndex == -1)
    {
      return null;
    }

    // The repository id is taken from the third path segment after "/service/" up to the next
    // slash, and without a slash "central" is used.
    final int repoStartIndex =
        relativeUrl.indexOf('/', relativeUrl.indexOf('/', 9) + 1) + 1;
    // For "/service/local/repositories/releases/content/..." the start lands after "repositories/"
    // and the end at the next slash, giving "releases".
    final int repoEndIndex = relativeUrl.indexOf('/', repoStartIndex + 1);
    final String repoId = repoEndIndex != -1
        ? relativeUrl.substring(repoStartIndex, repoEndIndex)
        : "central";

    final int contentIndex = relativeUrl.indexOf("/content/");
    // Everything between "/content/" (9 characters) and the artifact slash becomes the group id,
    // with slashes turned into dots, e.g. "org/x" to "org.x".
    final String groupId = relativeUrl
        .substring((contentIndex != -1) ? contentIndex + 9 : 1, artifactIndex)
        .replace('/', '.');
    final String artifactId = relativeUrl.substring(artifactIndex + 1,
        versionIndex);
    final String version = relativeUrl.substring(versionIndex + 1, slashIndex);
    final String type = relativeUrl.substring(dotIndex + 1);

    // The text between the last dash and the extension is kept as classifier only if it is all
    // letters: "lib-1.0-sources.jar" gives "sources", while "lib-1.0.jar" yields "1.0" and is
    // dropped; a dash in an earlier segment yields text containing '/' and is dropped too.
    final int dashIndex = relativeUrl.lastIndexOf('-', dotIndex - 1);
    String classifier = null;
    if (dashIndex != -1)
    {
      classifier = relativeUrl.substring(dashIndex + 1, dotIndex);

      for (int i = classifier.length() - 1; i >= 0; i--)
      {
        final char ch = classifier.charAt(i);
        if (!Character.isAlphabetic(ch))
        {
          classifier = null;
          break;
        }
      }
    }

    final Map<String, String> params = new HashMap<>();
    // Content URLs carry no further parameters, so the repo id is the only macro parameter.
    params.put("nexus-repo-id", repoId);

    final String gav = calcGav(groupId, artifactId, version, type, classifier);
    return MacroJsonUtils.createJson("projectdoc-information-system-nexus-macro",
        desc.getSystemId(), params, gav);
  }

  /**
   * Produces group:artifact[:type]:version[:classifier], leaving out the type when it is null or
   * "jar", e.g. "org.x:lib:1.0:sources".
   */
  private static String calcGav(final String groupId, final String artifactId,
      final String version, final String type, final String classifier)
  {
    return groupId + ':' + artifactId
        + ((type != null && !"jar".equals(type)) ? (':' + type) : "") + ':'
        + version + ((classifier != null) ? (':' + classifier) : "");
  }
}
