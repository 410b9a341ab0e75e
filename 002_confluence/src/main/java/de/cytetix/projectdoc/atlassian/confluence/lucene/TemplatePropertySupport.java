/*
 * Per-document helper, created once for each run of handleProperties, that builds
 * TemplatedPropertyHelpers and decides which text-named properties to skip. It remembers text
 * versions already indexed and checks whether a plain counterpart carries a template.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.util.IdentitySet;

import java.util.Set;

/**
 * Supports the handling of properties with templates during Lucene indexing.
 */
public class TemplatePropertySupport {
  /**
   * Membership is by object identity, so only the exact wrapper objects passed to
   * addTextVersionProperty are found here.
   */
  private final Set<DocumentProperty> templatedTextVersions =
      new IdentitySet<DocumentProperty>();
  private final ProjectdocDocument document;

  public TemplatePropertySupport(final ProjectdocDocument document) {
    this.document = document;
  }

  public TemplatedPropertyHelper create(final DocumentProperty property) {
    return TemplatedPropertyHelper.create(document, property);
  }

  public void addTextVersionProperty(final DocumentProperty textVersionProperty) {
    templatedTextVersions.add(textVersionProperty);
  }

  /**
   * Returns true for a text-named property that was recorded, or whose plain counterpart exists
   * and has a template. It returns false otherwise, including when no plain name can be derived.
   */
  public boolean isTextVersionProperty(final DocumentProperty property) {
    final String propertyName = property.getName();
    if (PropertyName.isTextProperty(propertyName)) {
      if (templatedTextVersions.contains(property)) {
        return true;
      }

      final String plainPropertyName =
          PropertyName.createPlainPropertyName(propertyName);
      if (plainPropertyName != null) {
        final DocumentProperty plainProperty =
            document.getProperty(plainPropertyName);
        return plainProperty == null ? false : TemplatedPropertyHelper
            .hasTemplate(plainProperty);
      }
    }

    return false;
  }
}
