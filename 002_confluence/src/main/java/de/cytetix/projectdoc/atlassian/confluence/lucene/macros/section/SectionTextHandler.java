/*
 * Gathers section titles, intros and extros as plain text, each preceded by a space; the key is
 * ignored, so all values share one buffer.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene.macros.section;

import de.cytetix.projectdoc.atlassian.confluence.lucene.macros.TextHandler;

public class SectionTextHandler extends MacroHandler implements TextHandler {
  private final StringBuilder buffer = new StringBuilder(256);

  @Override
  public StringBuilder getBuffer() {
    return buffer;
  }

  @Override
  protected void handleText(final String key, final String textValue) {
    buffer.append(' ').append(textValue);
  }
}
