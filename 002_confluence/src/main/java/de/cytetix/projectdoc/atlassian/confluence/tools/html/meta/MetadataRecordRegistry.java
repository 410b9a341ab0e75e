/*
 * Maps metadata-set keys to their MetadataRecord renderers in one shared instance. The Dublin Core
 * and HTML sets are registered when the class initializes; render looks a key up and lets the
 * matching record write into the builder, silently skipping unknown keys.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.html.meta;

import java.util.HashMap;
import java.util.Map;

/**
 * Records of metadata classes used to generate HTML document meta data.
 */
class MetadataRecordRegistry
{
  // ********************************************************************
  // Constants
  // ********************************************************************

  static final MetadataRecordRegistry INSTANCE = new MetadataRecordRegistry();

  /**
   * Keys match exactly, so DC is found but dc is not; registering a record under an existing key
   * replaces the earlier one.
   */
  private final Map<String, MetadataRecord> records = new HashMap<>();

  // ********************************************************************
  // Construction
  // ********************************************************************

  // register default implementations --------------------------------------

  static
  {
    // Runs after INSTANCE is assigned, since static initializers execute in source order.
    register(new DublinCore());
    register(new HtmlMeta());
  }

  // default constructor ...........................................................

  private MetadataRecordRegistry()
  {
    // use static methods and the INSTANCE variable
  }

  // ********************************************************************
  // Methods
  // ********************************************************************

  static final void register(final MetadataRecord metadataRecord)
  {
    INSTANCE.records.put(metadataRecord.getKey(), metadataRecord);
  }

  void render(
      final MetaTagsGenerator.HtmlFragmentBuilder.RenderingHtmlFragmentBuilder builder,
      final String key)
  {
    final MetadataRecord record = records.get(key);
    if (record != null)
    {
      record.render(builder);
    }
  }
}
