/*
 * Two ways to cut a snippet from text read through a Reader: by a line-number matcher, or by a
 * snippet identifier.
 */
package de.cytetix.projectdoc.extension.infosys.macros.transclude;

import java.io.IOException;
import java.io.Reader;

/**
 * Extracts snippets from text.
 */
public interface SnippetExtractor
{
  // ********************************* Methods *********************************

  String extractSnippet(LineNumbersMatcher matcher, final Reader reader)
      throws IOException, NumberFormatException;

  String extractSnippet(String snippetId, final Reader reader)
      throws IOException;
}
