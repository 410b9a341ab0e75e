/*
 * Resolves macro content to a UrlPageInfo. Content that is already a URI, either as given or after
 * its HTML is reduced to plain text, is used directly. Otherwise the document service builds a
 * Confluence document from the body and content. The link is then the web app context path joined
 * to that document's URL path, with the document id attached only when properties could be loaded.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.url;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.setup.BootstrapManager;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlToText;

import javax.annotation.CheckForNull;

public class UrlPageInfoBuilder {
  private final BootstrapManager bootstrapManager;
  private final PropertiesDocumentService creator;

  public UrlPageInfoBuilder(BootstrapManager bootstrapManager, PropertiesDocumentService creator) {
    this.bootstrapManager = bootstrapManager;
    this.creator = creator;
  }

  /**
   * Returns null only when the content is not a URI and the service finds no document. When no
   * properties document can be loaded, the link points to the content entity object and carries no
   * page id.
   */
  @CheckForNull
  public UrlPageInfo calcUrl(String body, ConversionContext conversionContext, String content) {
    final UrlPageInfo result = calcFromPlainText(conversionContext, content);
    if (result != null) {
      return result;
    }

    final ConfluenceDocument confluenceDocument =
        creator.createConfluenceDocument(conversionContext, body, content);
    if (confluenceDocument != null) {
      final PropertiesLoadContext loadContext =
          PropertiesLoadContext.createWithContext(conversionContext);
      final PropertiesDocument propertiesDocument =
          creator.fetchDocument(confluenceDocument, loadContext);

      if (propertiesDocument != null) {
        return new UrlPageInfo(conversionContext,
            bootstrapManager.getWebAppContextPath() + propertiesDocument.getUrlPath(),
            Long.valueOf(propertiesDocument.getDocumentId()));
      } else {
        final ContentEntityObject ceo = confluenceDocument.getContentEntityObject();
        return new UrlPageInfo(conversionContext,
            bootstrapManager.getWebAppContextPath() + ceo.getUrlPath());
      }
    }

    return null;
  }

  /**
   * Runs the same plain-text check first. Otherwise the given document supplies both the URL path
   * and the id, so this variant never returns null.
   */
  public UrlPageInfo calcUrl(ConversionContext conversionContext, PropertiesDocument document,
      String content) {
    final UrlPageInfo result = calcFromPlainText(conversionContext, content);
    if (result != null) {
      return result;
    }

    return new UrlPageInfo(conversionContext,
        bootstrapManager.getWebAppContextPath() + document.getUrlPath(),
        Long.valueOf(document.getDocumentId()));
  }

  /**
   * Checks the raw content before converting HTML to text, so a plain URI skips the conversion.
   * Returns null when neither form passes isUri.
   */
  private UrlPageInfo calcFromPlainText(ConversionContext conversionContext, String content) {
    if (isUri(content)) {
      return new UrlPageInfo(conversionContext, content);
    } else {
      final HtmlToText toText = new HtmlToText();
      final String plainText = toText.toText(content);

      if (isUri(plainText)) {
        return new UrlPageInfo(conversionContext, plainText);
      }
    }
    return null;
  }

  public static boolean isUri(String content) {
    return LinkValidator.hasValidScheme(content);
  }
}
