/*
 * Extends the template property lookup so that names the properties document cannot resolve fall
 * back to context values such as the current date or user.
 */
package de.cytetix.projectdoc.atlassian.confluence.service.resolver;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;

public class TemplatePropertiesContextAdapter
    extends TemplatePropertiesAdapter {
  // ********************************* Fields *********************************

  private final ContextInformationProvider context;

  // ****************************** Constructors ******************************

  public TemplatePropertiesContextAdapter(
      final SelectedPropertyPath.PathContext pathContext,
      final ConversionContext conversionContext,
      final PropertiesDocument document,
      final ContextInformationProvider context) {
    super(pathContext, conversionContext, document);
    this.context = context;
  }

  // ********************************* Methods ********************************

  @Override
  public DocumentProperty getProperty(final String propertyName) {
    // Document properties take precedence, so a document property named currentUser hides the
    // context value of that name; null comes back only when neither source knows the name.
    DocumentProperty property = super.getProperty(propertyName);

    if (property == null) {
      property = context.getProperty(propertyName);
    }

    return property;
  }
}
