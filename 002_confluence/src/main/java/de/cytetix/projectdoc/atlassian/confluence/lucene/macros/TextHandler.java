package de.cytetix.projectdoc.atlassian.confluence.lucene.macros;

/**
 * A handler that has a buffer for text content already processed.
 */
public interface TextHandler extends HandlerBase {
  /**
   * @return the buffer that contains the text produced by this handler (not
   *         null).
   */
  StringBuilder getBuffer();
}
