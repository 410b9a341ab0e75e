/*
 * Turns a label pattern into text built from an artifact descriptor's fields, joined by colons.
 */
package de.cytetix.projectdoc.extension.infosys.macros.nexus;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class LabelRenderer
{
  // --- members --------------------------------------------------------------

  private final ArtifactDescriptor artifactDescriptor;

  // --- constructors ---------------------------------------------------------

  LabelRenderer(final ArtifactDescriptor artifactDescriptor)
  {
    this.artifactDescriptor =
        Validate.notNull(artifactDescriptor);
  }

  // --- field pattern --------------------------------------------------------

  String render(final String pattern)
  {
    // Only a pattern starting with '?' is a field pattern; null, blank or plain text is returned
    // unchanged as a literal label.
    if (StringUtils.isBlank(pattern) || pattern.charAt(0) != '?')
    {
      return pattern;
    }

    final StringBuilder buffer = new StringBuilder(64);
    final int length = pattern.length();
    // Each character after '?' appends one field in pattern order, and unknown characters are
    // skipped, so ?ga gives org.example:lib and ?vc without a classifier gives just 1.0.
    for (int i = 1; i < length; i++)
    {
      final char c = pattern.charAt(i);
      switch (c)
      {
        case 'g':
          // The group id.
          append(buffer, artifactDescriptor.getGroupId());
          break;

        case 'a':
          // The artifact id.
          append(buffer, artifactDescriptor.getArtifactId());
          break;

        case 'v':
          // The version.
          append(buffer, artifactDescriptor.getVersion());
          break;

        case 'c':
          // The classifier.
          append(buffer, artifactDescriptor.getClassifier());
          break;

        case 't':
          // The type.
          append(buffer, artifactDescriptor.getType());
          break;

        default:
          // explicitly ignored.
          break;
      }
    }

    return buffer.toString();
  }

  /**
   * Fields are separated by ':'. A null or empty field is skipped.
   */
  private void append(final StringBuilder buffer, final String labelPart)
  {
    if (StringUtils.isEmpty(labelPart))
    {
      return;
    }
    // A separator is added only once something is written, so skipped fields leave no stray or
    // doubled colons.
    if (buffer.length() > 0)
    {
      buffer.append(':');
    }
    buffer.append(labelPart);
  }
}
