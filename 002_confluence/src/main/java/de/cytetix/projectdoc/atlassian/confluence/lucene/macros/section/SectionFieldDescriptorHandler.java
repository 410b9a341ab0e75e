/*
 * Turns each keyed section value into a stored, analyzed field under its key, so titles, intros
 * and extros land in the separate fields sectionTitle, sectionIntro and sectionExtro.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene.macros.section;

import com.atlassian.confluence.plugins.index.api.FieldDescriptor;

import de.cytetix.projectdoc.atlassian.confluence.lucene.macros.FieldDescriptorHandler;

import java.util.ArrayList;
import java.util.List;

public class SectionFieldDescriptorHandler extends MacroHandler
    implements FieldDescriptorHandler {
  /**
   * Read by the caller after the walk and copied into the Lucene result.
   */
  private final List<FieldDescriptor> fieldDescriptors = new ArrayList<>(32);

  @Override
  public List<FieldDescriptor> getFieldDescriptors() {
    return fieldDescriptors;
  }

  @Override
  protected void handleText(final String key, final String textValue) {
    final FieldDescriptor desc = new FieldDescriptor(key, textValue,
        FieldDescriptor.Store.YES, FieldDescriptor.Index.ANALYZED);
    fieldDescriptors.add(desc);
  }
}
