/*
 * Renders a document property as an image. The method first checks the context's property path
 * tracker for recursion and returns the default when the property is blank. It then renders the
 * property value, derives a URL from it, HTML-encodes the URL and passes it to the image renderer.
 * The resulting markup goes to the inherited renderContent with the original base context.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.images.ConfluenceImageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Displays a document property in a specific place of the page as a binary
 * property.
 */
public class DisplayDocumentPropertyAsImageMacro
    extends AbstractDisplayDocumentPropertyAsMacro
{
  // ********************************* Fields ************************************

  private final ConfluenceImageRenderer confluenceImageRenderer;

  // ******************************* Constructor *********************************

  /**
   * {@inheritDoc}
   */
  public DisplayDocumentPropertyAsImageMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager)
  {
    super(core, user, bootstrapManager);
    // The image renderer is created once per macro instance from the shared XHTML content service.
    confluenceImageRenderer = new ConfluenceImageRenderer(xhtmlContentNoMetrics);
  }

  // ********************************** Macros ***********************************

  @Override
  protected String createContent(final ConversionContext baseContext,
      final Map<String, String> parameters, final I18NBean i18n,
      final PropertiesDocument document, final String propertyName,
      final String defaultNotSet) throws PropertyPathRecursionException
  {
    // The context is derived from the document, so the recursion check and rendering both see that
    // document's tracker state.
    final ConversionContext context = document.createContext(baseContext);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Checking recursion with {} on {}: {}", propertyName,
          Long.valueOf(document.getDocumentId()),
          context.getProperty("de.cytetix.projectdoc.property.tracker"));
    }
    // Throws PropertyPathRecursionException to the caller when the tracker reports this document
    // and property as recursive; the debug lines around it only log the tracker state.
    PropertyPathTracker.checkForPropertyRecursion(context,
        document.getDocumentId(), propertyName);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("No recursion detected with {} on {}.", propertyName,
          Long.valueOf(document.getDocumentId()));
    }

    final DocumentProperty property = document.getProperty(propertyName);
    if (DocumentProperty.isBlank(creator, context,
        document.getProjectdocDocument(), property))
    {
      return defaultNotSet;
    }

    // The property value must be rendered before determineUrl reads it.
    property.renderAndSet(context, creator);

    final String uriStringPropertyValue = determineUrl(context,
        document.getDocumentId(), property);
    // A blank URL yields an empty string rather than defaultNotSet, so a set property with no
    // usable URL shows nothing.
    if (StringUtils.isBlank(uriStringPropertyValue))
    {
      return "";
    }
    // The URL is HTML-encoded before it is embedded in the image markup.
    final String encodedUriString = EncodingUtils.htmlEncode(
        uriStringPropertyValue);

    final String content = confluenceImageRenderer.renderConfluenceImageLink(parameters,
        context, encodedUriString);

    return renderContent(baseContext,
        parameters, document, content);
  }
}
