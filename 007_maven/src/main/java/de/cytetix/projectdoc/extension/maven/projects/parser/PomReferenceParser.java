package de.cytetix.projectdoc.extension.maven.projects.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the version from a POM reference, given either as URL to a POM file
 * or as coordinates in the form groupId:artifactId:version.
 */
public class PomReferenceParser
{
  // --- constants ------------------------------------------------------------

  private static final String VERSION_PATTERN_STRING =
      "(\\d+)(\\.(\\d+))?(\\.(\\d+))?([-.][^\\/]+)?";

  /**
   * Matches a version as a path segment of the URL.
   */
  private static final Pattern VERSION_IN_PATH_PATTERN =
      Pattern.compile("\\/(" + VERSION_PATTERN_STRING + ")\\/");

  /**
   * Matches a version at the end of the POM file name.
   */
  private static final Pattern VERSION_IN_FILE_PATTERN = Pattern
      .compile("(" + VERSION_PATTERN_STRING + ").pom$");

  // --- members --------------------------------------------------------------

  // --- constructors ---------------------------------------------------------

  // --- get&set --------------------------------------------------------------

  // --- business -------------------------------------------------------------

  public String parseVersion(final String pomReference)
  {
    String version = null;
    // Only references ending in ".pom" are treated as URLs; anything else is tried as coordinates,
    // and a null reference throws here.
    if (pomReference.endsWith(".pom"))
    {
      version = parseFromUrl(pomReference);
    }
    else
    {
      // Coordinates must have exactly three colon-separated parts, so "g:a:1.0" yields "1.0" while
      // "g:a" or "g:a:jar:1.0" yields null.
      final String[] gav = pomReference.split(":");
      if (gav.length == 3)
      {
        version = gav[2];
      }
    }

    return version;
  }

  private String parseFromUrl(final String pomReference)
  {
    String version = null;
    final Matcher pathMatcher = VERSION_IN_PATH_PATTERN.matcher(pomReference);
    // A version path segment wins over the file name, so ".../foo/1.2.3/foo-1.2.3.pom" returns
    // "1.2.3" from the path.
    if (pathMatcher.find())
    {
      version = pathMatcher.group(1);
    }
    else
    {
      // The file-name match only looks at the last path segment, so a version earlier in the URL
      // cannot be picked up here.
      final int index = pomReference.lastIndexOf('/');
      if (index != -1)
      {
        // The suffix keeps the leading slash; the file pattern is unanchored at the start, so it
        // still finds the version before ".pom".
        final String suffix = pomReference.substring(index);
        final Matcher fileMatcher = VERSION_IN_FILE_PATTERN.matcher(suffix);
        if (fileMatcher.find())
        {
          version = fileMatcher.group(1);
        }
      }
    }
    return version;
  }

  // --- object basics --------------------------------------------------------

}
