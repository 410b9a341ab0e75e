/*
 * Gathers box titles as plain text, each preceded by a space; titles 'Goals' and 'Risks' produce '
 * Goals Risks'.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene.macros.box;

import de.cytetix.projectdoc.atlassian.confluence.lucene.macros.TextHandler;

public class BoxTextHandler extends MacroHandler implements TextHandler {
  private final StringBuilder buffer = new StringBuilder(256);

  @Override
  public StringBuilder getBuffer() {
    return buffer;
  }

  @Override
  protected void handleTitle(final String title) {
    buffer.append(' ').append(title);
  }
}
