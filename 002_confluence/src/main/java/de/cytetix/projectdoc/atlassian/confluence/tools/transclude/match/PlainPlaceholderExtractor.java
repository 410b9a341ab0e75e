/*
 * Reads placeholder definitions from plain text, one key=value pair per line, and stores each pair
 * as a ${key} placeholder with its replacement in matching order.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Supports the extraction of strings indicate some place to insert other
 * placeholder and the replacement string for this placeholder.
 */
final class PlainPlaceholderExtractor extends AbstractPlaceholderExtractor
{
  // **************************** Initialization ******************************

  private PlainPlaceholderExtractor()
  {
    // nothing to do.
  }

  static PlainPlaceholderExtractor create(final String placeholderText)
  {
    final PlainPlaceholderExtractor extractor = new PlainPlaceholderExtractor();
    extractor.populate(placeholderText);

    return extractor;
  }

  private void populate(final String placeholderText)
  {
    try
    {
      final BufferedReader reader =
          new BufferedReader(new StringReader(placeholderText));
      String line = reader.readLine();
      while (line != null)
      {
        // Only the first equals sign splits the line, so a=b=c maps ${a} to b=c. Lines without an
        // equals sign are skipped, nothing is trimmed, and a line such as a= gets an empty
        // replacement.
        final int index = line.indexOf('=');
        if (index != -1)
        {
          // The key is empty when the line starts with the equals sign.
          final String key = line.substring(0, index);
          final String replacement;
          if (index < line.length() - 1)
          {
            replacement = line.substring(index + 1);
          }
          else
          {
            replacement = "";
          }

          addPlaceholder(key);
          addReplacement(replacement);
        }

        line = reader.readLine();
      }
    }
    catch (final IOException e)
    {
      // can't happen.
    }
  }
}
