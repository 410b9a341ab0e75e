package de.cytetix.projectdoc.atlassian.confluence.tools.jsoup;

import org.jsoup.nodes.Document;

/**
 * Configurator for jSoup parsing.
 */
public final class JSoupConfigurator
{
  // ****************************** Methods ***********************************

  /**
   * Configures the document output settings for XML parsing.
   *
   * @param document the document to configure for XML parsing.
   * @throws NullPointerException if the {@code document} is {@code null}.
   */
  public static void configureXmlParsing(Document document)
      throws NullPointerException
  {
    // Pretty printing is switched off first so output keeps the original whitespace; the syntax is
    // then set on the same settings.
    configureParsing(document);
    document.outputSettings(
        document.outputSettings().syntax(Document.OutputSettings.Syntax.xml));
  }

  /**
   * Configures the document output settings for HTML parsing.
   *
   * @param document the document to configure for HTML parsing.
   * @throws NullPointerException if the {@code document} is {@code null}.
   */
  public static void configureHtmlParsing(Document document)
      throws NullPointerException
  {
    configureParsing(document);
    document.outputSettings(
        document.outputSettings().syntax(Document.OutputSettings.Syntax.html));
  }

  private static void configureParsing(Document document)
  {
    // Without this jsoup would reindent the output, which changes whitespace-sensitive content.
    document.outputSettings(document.outputSettings().prettyPrint(false));
  }
}
