package de.cytetix.projectdoc.atlassian.confluence.lucene.macros;

import com.atlassian.confluence.plugins.index.api.FieldDescriptor;

import java.util.List;

/**
 * A handler that has a list of field descriptors already processed.
 */
public interface FieldDescriptorHandler extends HandlerBase {
  /**
   * @return the field descriptors produced by this handler.
   */
  List<FieldDescriptor> getFieldDescriptors();
}
