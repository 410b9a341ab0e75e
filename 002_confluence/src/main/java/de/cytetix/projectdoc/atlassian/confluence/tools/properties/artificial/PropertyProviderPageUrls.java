/*
 * Adds page URL properties: a relative URL, an absolute URL and a tiny URL, each only when the
 * document has no non-artificial property of that name. The absolute and tiny URLs are each stored
 * three ways: as an HTML link under the localized name with the raw URL, as the plain URL under
 * the normalized name, and under the text name with the encoded label and the unencoded name. The
 * link label is the rendered name property, or the HTML-encoded page display title when there is
 * no name property. A null page adds nothing.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.TinyUrl;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkCreator;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

/**
 * Provides information about the URLs for the page.
 */
final class PropertyProviderPageUrls
{

  // ********************************* Methods ********************************

  /**
   * If not already present, adds a relative and absolute page URL as well as
   * the tiny URL properties as artificial properties to the document.
   * 
   * @param settingsManager a manager to retrieve settings from.
   * @param page the Confluence page related to the document.
   * @param document where to add the URLs to.
   * @param conversionContext the context the page gets converted in.
   * @param renderer renders wiki markup fragments.
   */
  static void addPageUrls(final SettingsManager settingsManager,
      final I18NBean i18n, final AbstractPage page,
      final ProjectdocDocument document,
      final ConversionContext conversionContext,
      final FragmentRenderer renderer)
  {
    if (page != null)
    {
      final boolean hasRelativeUrlProperty =
          AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
              "projectdoc.doctype.common.relativeUrl");

      final String absoluteUrlName =
          i18n.getText("projectdoc.doctype.common.absoluteUrl");
      final boolean hasAbsoluteUrlProperty =
          AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
              absoluteUrlName);

      final String tinyUrlName =
          i18n.getText("projectdoc.doctype.common.tinyUrl");
      final boolean hasTinyUrlProperty =
          AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
              tinyUrlName);

      // Returning early when all three exist skips rendering the name and short description.
      if (hasRelativeUrlProperty && hasAbsoluteUrlProperty && hasTinyUrlProperty)
      {
        return;
      }

      // The relative URL is read even when its property exists, because the absolute URL is built
      // from it.
      final String relativeUrl = page.getUrlPath();
      if (!hasRelativeUrlProperty)
      {
        document.putPlainArtificial(
            i18n.getText("projectdoc.doctype.common.relativeUrl"), relativeUrl);
      }

      final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
      final String absoluteUrlValue = LinkCreator.connect(baseUrl, relativeUrl);

      final String shortDescriptionName = i18n
          .getText("projectdoc.doctype.common.shortDescription");

      final String nameName = i18n.getText("projectdoc.doctype.common.name");
      final DocumentProperty nameProperty = document.getProperty(nameName);
      final String encodedName;
      if (nameProperty != null)
      {
        // The return value of renderAndSet serves as the already-encoded link label; this render
        // runs once, before either branch below reads the property's normalized rendered value.
        encodedName = nameProperty.renderAndSet(conversionContext, renderer);
      }
      else
      {
        // Encoding the title gives both branches an HTML-safe label, the same as the rendered name
        // property.
        encodedName = EncodingUtils.htmlEncode(page.getDisplayTitle());
      }

      final DocumentProperty shortDescriptionProperty =
          document.getProperty(shortDescriptionName);
      final String shortDescription;
      if (shortDescriptionProperty != null)
      {
        shortDescription =
            shortDescriptionProperty.renderAndSetReturnNormalized(
                conversionContext, renderer);
      }
      else
      {
        // With no short description property, null goes to the link builder.
        shortDescription = null;
      }

      final long pageId = document.getConfluenceDocumentId();

      if (!hasAbsoluteUrlProperty)
      {
        final String urlLink =
            AbstractPropertyProvider.createLinkWithEncodedLabel(encodedName,
                shortDescription, pageId, absoluteUrlValue);

        // The link markup is stored together with the raw URL, which is kept as a separate value.
        document.putHtmlArtificial(absoluteUrlName, urlLink, absoluteUrlValue);
        document.putPlainArtificial(
            PropertyName.createNormalizedPropertyName(absoluteUrlName),
            absoluteUrlValue);

        final String name;
        if (nameProperty != null)
        {
          name = nameProperty.getNormalizedRenderedValue();
        }
        else
        {
          name = page.getDisplayTitle();
        }
        // The text variant gets the encoded label plus an unencoded name: the normalized rendered
        // name, or the raw display title.
        document.putPlainArtificialAlreadyEncoded(
            PropertyName.createTextPropertyName(absoluteUrlName),
            encodedName, name);
      }

      if (!hasTinyUrlProperty)
      {
        final TinyUrl tinyUrl = new TinyUrl(page);
        final String identifier = tinyUrl.getIdentifier();
        // The tiny URL is the base URL, then "/x/", then the TinyUrl identifier; a base "B" and
        // identifier "AbC" give "B/x/AbC".
        final String tinyUrlValue = baseUrl + "/x/" + identifier;

        final String tinyLink =
            AbstractPropertyProvider.createLinkWithEncodedLabel(encodedName,
                shortDescription, pageId, tinyUrlValue);

        document.putHtmlArtificial(tinyUrlName, tinyLink, tinyUrlValue);
        document.putPlainArtificial(
            PropertyName.createNormalizedPropertyName(tinyUrlName),
            tinyUrlValue);

        // Picks the name the same way as the absolute URL branch, so both text variants carry the
        // same name.
        final String name;
        if (nameProperty != null)
        {
          name = nameProperty.getNormalizedRenderedValue();
        }
        else
        {
          name = page.getDisplayTitle();
        }
        document.putPlainArtificialAlreadyEncoded(
            PropertyName.createTextPropertyName(tinyUrlName), encodedName, name);
      }
    }
  }
}
