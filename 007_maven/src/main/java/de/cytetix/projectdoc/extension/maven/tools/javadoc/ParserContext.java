/*
 * Holds the text that the Javadoc parser puts in place of {@docRoot} and {@docroot} tags.
 */
package de.cytetix.projectdoc.extension.maven.tools.javadoc;

/**
 * The parser context.
 */
public class ParserContext {
  private final String docRoot;

  public ParserContext(final String docRoot) {
    this.docRoot = docRoot;
  }

  public String getDocRoot() {
    return docRoot;
  }
}
