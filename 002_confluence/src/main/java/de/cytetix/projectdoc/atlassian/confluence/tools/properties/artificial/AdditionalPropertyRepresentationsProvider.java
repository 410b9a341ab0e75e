/*
 * Derives additional forms of a document's properties and stores them as artificial properties on
 * that same document. handleAdditionalPropertyForms walks the given properties, renders each one
 * that is still unrendered, and skips normalized or text properties and those whose derived values
 * already exist. With global materializers it adds deep-linked values and a text form built from
 * template name markers. It then tries to read the property as a date and, only if that fails, as
 * an external URL. The constructor ties the conversion context to the document so that rendering
 * happens in that document's context.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValueType;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.CheckUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.ConfluenceDateParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.ExternalUrlParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.DeepLinkRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.GlobalMaterializers;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.Materializers;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyNameSet;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AdditionalPropertyRepresentationsProvider
{
  // ******************************* Constants ********************************

  private static final Logger LOG =
          LoggerFactory
                  .getLogger(AdditionalPropertyRepresentationsProvider.class);

  // ********************************* Fields *********************************

  private final I18NBean i18n;

  /**
   * Passed to property.getMaterializers to select the property's own materializers.
   */
  private final String nameName;

  /**
   * Names of artificial properties that are never parsed as URLs; properties that are not
   * artificial are parsed regardless of this set.
   */
  private final PropertyNameSet blackListForUrlPropertyNames;

  private final ProjectdocDocument document;

  private final ConversionContext conversionContext;

  private final ConfluenceDateParser dateParser;

  private final DeepLinkRenderer deepLinkRenderer;

  private final ExternalUrlParser externalUrlParser = new ExternalUrlParser();

  private final FragmentRenderer renderer;

  // ****************************** Initializer *******************************

  AdditionalPropertyRepresentationsProvider(final I18NBean i18n,
                                            final String nameName, final PropertyNameSet blackListForUrlPropertyNames,
                                            final ProjectdocDocument document,
                                            final ConversionContext conversionContext,
                                            final ConfluenceDateParser dateParser,
                                            final DeepLinkRenderer deepLinkRenderer, final FragmentRenderer renderer)
  {
    // All rendering later uses this context on behalf of this document, so the two are checked to
    // share the same ID before any field is set.
    CheckUtils.checkContextAndDocumentHaveSameId(
            conversionContext, document);

    this.i18n = i18n;
    this.nameName = nameName;
    this.blackListForUrlPropertyNames = blackListForUrlPropertyNames;
    this.document = document;
    this.conversionContext = conversionContext;
    this.dateParser = dateParser;
    this.deepLinkRenderer = deepLinkRenderer;
    this.renderer = renderer;
  }

  // ********************************* Methods ********************************

  void handleAdditionalPropertyForms(
          final Map<String, DocumentProperty> documentProperties)
  {
    // Without global materializers, neither materialization nor template-value handling runs; only
    // the date and URL forms are derived.
    handleAdditionalPropertyForms(documentProperties, null);
  }

  void handleAdditionalPropertyForms(
          final Map<String, DocumentProperty> documentProperties,
          final GlobalMaterializers globalMaterializer)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
              "Providing additional representations for page with ID {} ...",
              document.getConfluenceDocumentId());
    }

    for (final DocumentProperty property : documentProperties.values())
    {
      if (AbstractPropertyProvider.requiresRendering(property))
      {
        // Rendering comes first because the skip test and every later step work on the rendered
        // value.
        property.renderAndSet(conversionContext, renderer);
      }

      final String propertyName = property.getName();
      // Skipping normalized and text properties keeps derived forms, such as the text property
      // that handleTemplateValues writes, from being derived again.
      if (PropertyName.isNormalizedOrTextProperty(propertyName)
              || DocumentPropertyValueType
              .isDerivedValuesAlreadyProvidedForLiteral(i18n,
                      document, property))
      {
        continue;
      }

      if (globalMaterializer != null)
      {
        // A failure is logged and swallowed so that one property cannot stop the loop; the
        // template values below are still handled.
        try
        {
          materializeProperties(globalMaterializer, property);
        }
        catch (Exception e)
        {
          LOG.warn("Cannot materialize properties for document '" + document.getConfluenceDocumentId() + "'. The root cause is: " + e.getMessage());
          if (LOG.isDebugEnabled())
          {
            final StringBuilder trace = LoggingUtils.getCytetixStackTrace(e);
            LOG.debug("'\t trace:" + trace.toString());
          }
        }

        handleTemplateValues(property);
      }

      final boolean isRelevantDate = isRelevantDate(property);
      if (isRelevantDate)
      {
        final boolean isDate =
                dateParser.putPlainArtificial(document, property);
        // A value that parses as a date is not also parsed as a URL.
        if (isDate)
        {
          continue;
        }
      }

      final boolean isRelevantUrl = isRelevantUrl(property);
      if (isRelevantUrl)
      {
        externalUrlParser.putArtificial(document, property);
      }
    }
  }

  private void handleTemplateValues(final DocumentProperty property)
  {
    final String renderedValue = property.getRenderedValue();
    // The substring test avoids building an element tree when no template marker is present in the
    // rendered value.
    if (renderedValue != null && renderedValue.contains("data-projectdoc-name"))
    {
      final Element element = property.getRenderedValueElement();
      final StringBuilder value = new StringBuilder(64);
      // Every element carrying the marker attribute contributes its non-blank value, joined with
      // ", "; two markers named A and B give "A, B", while blank names are dropped without adding
      // separators.
      for (final Element spanWithDataAttribute : element.getElementsByAttribute("data-projectdoc-name"))
      {
        final String nameValue = spanWithDataAttribute.attr("data-projectdoc-name");
        if (StringUtils.isNotBlank(nameValue))
        {
          if (value.length() > 0)
          {
            value.append(", ");
          }
          value.append(nameValue);
        }
      }

      if (value.length() > 0)
      {
        // The joined names are HTML-decoded and stored as plain text under the text property name
        // derived from the property's name.
        document.putPlainArtificial(
                PropertyName.createTextPropertyName(property.getName()),
                EncodingUtils.htmlDecode(value.toString()));
      }
    }
  }

  private boolean isRelevantDate(final DocumentProperty property)
  {
    return !PropertyName.isNormalizedOrTextProperty(property.getName());
  }

  private boolean isRelevantUrl(final DocumentProperty property)
  {
    if (property.isArtificial())
    {
      final String propertyName = property.getName();
      return !blackListForUrlPropertyNames.contains(propertyName);
    }

    return true;
  }

  private void materializeProperties(
          final GlobalMaterializers globalMaterializer,
          final DocumentProperty property)
  {
    final String propertyName = property.getName();
    // Global materializers registered for this property name are applied first, then the
    // property's own materializers; a later deep link with the same name overwrites an earlier
    // value.
    for (final SelectedProperty selectedProperty : globalMaterializer
            .properties(propertyName))
    {
      deepLinkPropertyToArtificialProperty(selectedProperty);
    }

    final Materializers materializers = property.getMaterializers(nameName);
    if (!materializers.isEmpty())
    {
      for (final SelectedProperty selectedProperty : materializers.properties())
      {
        deepLinkPropertyToArtificialProperty(selectedProperty);
      }
    }
  }

  private void deepLinkPropertyToArtificialProperty(
          final SelectedProperty selectedProperty)
  {
    final DeepLinkRenderer deepLinkRenderer = this.deepLinkRenderer;
    final DocumentProperty deepLinkedProperty =
            deepLinkRenderer.render(selectedProperty);
    // A null result from the renderer means nothing is stored for that selected property.
    if (deepLinkedProperty != null)
    {
      // The artificial property is named by the selected property's deep link and holds the
      // rendered property's value.
      final String propertyName = selectedProperty.getDeepLink();
      final ProjectdocDocument document = this.document;
      document.putArtificial(propertyName, deepLinkedProperty.getValue());
    }
  }
}
