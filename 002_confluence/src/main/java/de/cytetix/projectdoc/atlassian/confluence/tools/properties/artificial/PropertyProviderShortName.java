package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.CachedPropertiesLoadContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides a default for the short name as the property {@code shortName} if
 * not blank.
 */
final class PropertyProviderShortName
{

  // ********************************* Methods ********************************

  /**
   * Copies the {@code name} property to {@code shortName} if blank.
   * 
   * @param cachedLoadContext provides context related information to retrieve
   *          cached data. This might be note set every time the provider is
   *          invoked.
   * @param conversionContext the context to render the original value.
   */
  static void adjustShortName(
      final CachedPropertiesLoadContext cachedLoadContext,
      final ConversionContext conversionContext)
  {
    // Without a conversion context nothing is rendered, and the short name is left unchanged.
    if (conversionContext != null)
    {
      final String shortName =
          cachedLoadContext.getText("projectdoc.doctype.common.shortName");
      final ProjectdocDocument document = cachedLoadContext.getDocument();
      final DocumentProperty shortNameProperty =
          document.getProperty(shortName);

      if (DocumentProperty.isBlankOriginal(shortNameProperty))
      {
        setNamePropertyAsDefaultFor(cachedLoadContext, conversionContext,
            shortName, document);
      }
      else
      {
        // A short name that is not blank in its original form may still render to blank, for
        // example from a macro with no output, so it is rendered and checked again.
        shortNameProperty.renderAndSet(conversionContext,
            cachedLoadContext.getRenderer());
        if (DocumentProperty.isBlankRendered(shortNameProperty))
        {
          setNamePropertyAsDefaultFor(cachedLoadContext, conversionContext,
              shortName, document);
        }
      }
    }
  }

  private static void setNamePropertyAsDefaultFor(
      final CachedPropertiesLoadContext cachedLoadContext,
      final ConversionContext conversionContext, final String shortName,
      final ProjectdocDocument document)
  {
    final String nameName =
        cachedLoadContext.getText("projectdoc.doctype.common.name");
    final DocumentProperty nameProperty = document.getProperty(nameName);
    if (nameProperty != null)
    {
      nameProperty.renderAndSet(conversionContext,
          cachedLoadContext.getRenderer());
      final String nameValue = nameProperty.getNormalizedRenderedValue();
      if (StringUtils.isNotBlank(nameValue))
      {
        // The stored name value is cloned, not the normalized text, so the short name keeps the
        // name's markup.
        document.putArtificialClone(shortName, nameProperty.getValue());
      }
    }
  }
}
