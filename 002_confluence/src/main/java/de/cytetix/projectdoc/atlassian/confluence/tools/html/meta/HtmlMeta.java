/*
 * Supplies the plain HTML metadata set, selected by the key HTML, writing a description meta tag
 * from the document's short description and keywords tags from its tags and flags.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.html.meta;

/**
 * Predefined meta data for HTML.
 */
class HtmlMeta implements MetadataRecord
{
  // ********************************************************************
  // Constants
  // ********************************************************************

  /**
   * The key for this metadata set.
   */
  static final String KEY = "HTML";

  // ********************************************************************
  // Methods
  // ********************************************************************

  @Override
  public String getKey()
  {
    return KEY;
  }

  @Override
  public void render(
      final MetaTagsGenerator.HtmlFragmentBuilder.RenderingHtmlFragmentBuilder builder)
  {
    builder.addMetaProperty("description",
        "projectdoc.doctype.common.shortDescription");
    // Tags and flags each produce their own keywords meta tag rather than one merged list.
    builder.addMetaProperty("keywords", "projectdoc.doctype.common.tags");
    builder.addMetaProperty("keywords", "projectdoc.doctype.common.flags");
  }
}
