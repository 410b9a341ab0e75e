package de.cytetix.projectdoc.atlassian.confluence.extensions;

/**
 * Renders an extension.
 *
 */
public interface ExtensionRenderer {
  /**
   * Renders the extension to a string.
   *
   * @return the rendered expression.
   */
  String render();

  /**
   * Renders the extension.
   *
   * @param buffer the buffer to render the extension to.
   */
  void render(StringBuilder buffer);
}
