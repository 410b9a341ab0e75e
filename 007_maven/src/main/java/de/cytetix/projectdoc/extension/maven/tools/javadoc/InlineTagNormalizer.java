package de.cytetix.projectdoc.extension.maven.tools.javadoc;

import org.apache.commons.lang3.StringUtils;

/**
 * Transforms from Javadoc to the target format.
 */
public class InlineTagNormalizer {
  private final ParserContext context;

  /**
   * Constructs an normalizer with the given context.
   *
   * @param context
   *          the context used to normalize elements.
   */
  public InlineTagNormalizer(final ParserContext context) {
    this.context = context;
  }

  /**
   * Constructs an normalizer with a default context.
   */
  public InlineTagNormalizer() {
    this(new ParserContext(""));
  }

  /**
   * Normalizes the inline elements in Javadoc to XHTML.
   *
   * @param content
   *          the content to transform.
   * @return the content that can be used in the Confluence storage format.
   */
  public String normalize(final String content) {
    // Blank input, including null, is returned unchanged.
    if (StringUtils.isBlank(content)) {
      return content;
    }

    // A new parser is created for each call because the parser keeps its own output buffer.
    final Parser parser = new Parser(content, context);
    final String normalized = parser.parse();

    return normalized;
  }
}
