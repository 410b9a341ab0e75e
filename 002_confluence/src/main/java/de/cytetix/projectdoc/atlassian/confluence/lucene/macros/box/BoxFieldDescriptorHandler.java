/*
 * Collects each non-blank box title as a stored, analyzed field named boxTitle, so titles become
 * searchable and retrievable by that field.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene.macros.box;

import com.atlassian.confluence.plugins.index.api.FieldDescriptor;

import de.cytetix.projectdoc.atlassian.confluence.lucene.macros.FieldDescriptorHandler;

import java.util.ArrayList;
import java.util.List;

public class BoxFieldDescriptorHandler extends MacroHandler
    implements FieldDescriptorHandler {
  private static final String BOX_TITLE = "boxTitle";

  /**
   * Filled by handleTitle during the macro walk and read afterwards by the caller, which copies
   * the entries into the Lucene result.
   */
  private final List<FieldDescriptor> fieldDescriptors = new ArrayList<>(32);

  @Override
  public List<FieldDescriptor> getFieldDescriptors() {
    return fieldDescriptors;
  }

  @Override
  protected void handleTitle(final String title) {
    final FieldDescriptor desc = new FieldDescriptor(BOX_TITLE, title,
        FieldDescriptor.Store.YES, FieldDescriptor.Index.ANALYZED);
    fieldDescriptors.add(desc);
  }
}
