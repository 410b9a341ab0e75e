package de.cytetix.projectdoc.atlassian.confluence.tools.html.meta;

/**
 * Generates metadata records as HTML meta tags.
 */
interface MetadataRecord
{
  // ********************************************************************
  // Methods
  // ********************************************************************

  /**
   * The identifier for this metadata record. Usually used by configuration
   * options. Should be uppercase.
   *
   * @return the key.
   */
  String getKey();

  /**
   * Adds properties document properties as meta fragments to be rendered as
   * part of the HTML head to the builder.
   *
   * @param builder
   *          the builder to add the rendered properties to.
   */
  void render(
      MetaTagsGenerator.HtmlFragmentBuilder.RenderingHtmlFragmentBuilder builder);
}
