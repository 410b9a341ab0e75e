/*
 * Reads a plain-text body line by line and passes each line starting with ';' to the ListBuilder
 * as a term, with or without data; all other lines, including blank ones, are skipped. It only
 * writes into the builder, so the caller checks hasTerms and calls createContent afterwards.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.dl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;

public final class WikiMarkupParser
{
  // ********************************* Fields *********************************

  private final ListBuilder builder;

  // ****************************** Constructors ******************************

  public WikiMarkupParser(final ListBuilder builder)
  {
    this.builder = builder;
  }

  // ****************************** Methods ***********************************

  public void parse(final String pageBody) throws IOException
  {
    loadDocumentPropertiesFromTableRows(pageBody);
  }

  private void loadDocumentPropertiesFromTableRows(final String pageBody)
      throws IOException
  {
    final BufferedReader lineReader = new BufferedReader(new StringReader(
        pageBody));

    for (String line = lineReader.readLine(); line != null; line = lineReader
        .readLine())
    {
      final String normalizedLine = line.trim();
      if (!StringUtils.isBlank(normalizedLine))
      {
        final char first = normalizedLine.charAt(0);
        if (first == ';')
        {
          final int separator = normalizedLine.indexOf(':');
          if (separator != -1)
          {
            final String term = normalizedLine.substring(1, separator).trim();

            // Because the line is trimmed, a colon before the last character always leaves
            // non-blank data; ';Term:' ends with the colon and becomes a term without data.
            if (separator < normalizedLine.length() - 1)
            {
              final String data = normalizedLine.substring(separator + 1)
                  .trim();
              builder.addDefinition(term, data);
            }
            else
            {
              builder.addDefinition(term);
            }
          }
          else
          {
            builder.addDefinition(normalizedLine.substring(1).trim());
          }
        }
      }
    }
  }
}
