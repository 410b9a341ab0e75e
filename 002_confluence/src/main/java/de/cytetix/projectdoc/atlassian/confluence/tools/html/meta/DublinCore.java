package de.cytetix.projectdoc.atlassian.confluence.tools.html.meta;

/**
 * Predefined meta data according to Dublin Core, a group of metadata terms used
 * to describe resources (such as web pages, text documents, images, audio
 * files, and even physical things such as books and CDs).
 *
 * @see <a href="https://dublincore.org/documents/dcq-html/">Dublin Core Qualifiers: Guidelines for
 *      resource description</a>
 */
class DublinCore implements MetadataRecord
{
  // ********************************************************************
  // Constants
  // ********************************************************************

  /**
   * The key for this metadata set.
   */
  static final String KEY = "DC";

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
    // The links come first so the profile and the DC schema are declared before the DC meta tags
    // that use them.
    builder.addLink("profile", "http://dublincore.org/documents/dcq-html/");
    builder.addLink("schema.DC", "http://purl.org/dc/elements/1.1/");

    // The rendered title is kept so the DCTERMS alternative title below is only written when it
    // differs from this name.
    final String name = builder.addMetaProperty("DC.title",
        "projectdoc.doctype.common.name");
    builder.addMetaProperty("DC.creator",
        "projectdoc.doctype.common.creator");
    builder.addMetaProperty("DC.description",
        "projectdoc.doctype.common.shortDescription");
    // DC.subject is repeated once per source property, so each of subject, tags, flags and
    // categories can add its own meta tag.
    builder.addMetaProperty("DC.subject", "projectdoc.doctype.common.subject");
    builder.addMetaProperty("DC.subject", "projectdoc.doctype.common.tags");
    builder.addMetaProperty("DC.subject", "projectdoc.doctype.common.flags");
    builder.addMetaProperty("DC.subject",
        "projectdoc.doctype.common.categories");
    builder.addMeta("DC.format", "text/html");
    builder.addMeta("DC.type", "Text");

    // The DCTERMS schema link is written even when the alternative title is then left out.
    builder.addLink("schema.DCTERMS", "http://purl.org/dc/terms/");
    builder.addMetaPropertyIfDiffers("DCTERMS.alternative",
        "projectdoc.doctype.common.title", name);
  }
}
