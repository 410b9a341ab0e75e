package de.cytetix.projectdoc.atlassian.confluence.util;

/**
 * Provides access to the text so far contained in this writer.
 * 
 * @param <T>
 *          the type of fluently returned instance.
 */
@SuppressWarnings("PMD.CommentRequired")
public interface Appender<T extends Appender<T>>
{
  /**
   * Each append returns the appender itself so calls can be chained.
   */
  T append(String value);

  T append(char value);

  @Override
  String toString();
}
