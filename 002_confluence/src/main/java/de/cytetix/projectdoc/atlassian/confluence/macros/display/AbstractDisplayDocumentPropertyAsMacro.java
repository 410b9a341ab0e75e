/*
 * Runs macros that show a document's property through content built by subclasses, optionally
 * wrapped in a link. licensedExecute resolves the property name, fetches the document and checks
 * view permission, then calls the abstract createContent. A PropertyPathRecursionException raised
 * on the way is turned into a reference-recursion fragment. renderContent builds the link target
 * from a link property when one is named; otherwise, if add-link is set, it links to the document
 * page. calcTargetUri checks for property-path recursion before rendering the link property.
 * determineUrl then takes the first matching anchor href, then image src, then the plain
 * normalized value.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.images.ConfluenceImageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all macros that display properties as images.
 */
public abstract class
    AbstractDisplayDocumentPropertyAsMacro
    extends AbstractDisplayDocumentPropertyMacro
{
  // ********************************* Fields *********************************

  protected static final Logger LOG = LoggerFactory
      .getLogger(AbstractDisplayDocumentPropertyAsMacro.class);

  private static final String PARAM_DOCUMENT = "document";

  private static final String PARAM_LINK_PROPERTY = "link-property";

  private final ConfluenceImageRenderer confluenceImageRenderer;

  // ****************************** Constructors ******************************

  protected AbstractDisplayDocumentPropertyAsMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager)
  {
    super(core, user, bootstrapManager);
    confluenceImageRenderer = new ConfluenceImageRenderer(xhtmlContentNoMetrics);
  }

  // ********************************* Methods ********************************

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    final String document = getParameter(parameters, PARAM_DOCUMENT, null);
    final I18NBean i18n = user.createI18n();
    final String propertyName = calcPropertyName(i18n, parameters);
    final String defaultNotSet = getDefaultNotSet(parameters);

    // Only an empty name returns the default, because calcPropertyName falls back to a localized
    // name when the parameter is blank.
    if (StringUtils.isEmpty(propertyName))
    {
      return defaultNotSet;
    }

    final PropertiesDocument propertiesDocument = creator
        .fetchDocument(conversionContext, document);
    if (propertiesDocument == null)
    {
      return defaultNotSet;
    }

    // View permission is enforced only outside Lucene runtime and administration contexts; in
    // those contexts the content is rendered anyway.
    if (!user.hasPermissionsToView(propertiesDocument)
        && !TransclusionMode.isLuceneRuntimeContext(conversionContext)
        && !AdministrationMode.isAdministrationContext(conversionContext))
    {
      return MacroUtils.noPermissionHtmlFragment();
    }

    try
    {
      final String content = createContent(conversionContext, parameters, i18n,
          propertiesDocument, propertyName, defaultNotSet);

      return content;
    }
    catch (final PropertyPathRecursionException e)
    {
      LOG.debug("Recursion detected with {} on {}.", e.getPropertyName(),
          e.getOffendingDocumentId());
      final ReferenceHelper referenceHelper = new ReferenceHelper(user,
          bootstrapManager, pageManager);
      // PropertyPathRecursionException is unchecked, since determineUrl throws it without
      // declaring it. So a recursion raised inside renderContent also ends up in this catch when
      // the subclass calls it from createContent.
      return referenceHelper
          .renderReferenceRecursion(e, "displayDocumentPropertyAsImage");
    }
  }

  /**
   * Subclasses return the finished HTML, usually by passing their markup to renderContent.
   */
  protected abstract String createContent(
      final ConversionContext conversionContext,
      final Map<String, String> parameters, final I18NBean i18n,
      final PropertiesDocument document, final String propertyName,
      final String defaultNotSet) throws PropertyPathRecursionException;

  protected String renderContent(final ConversionContext conversionContext,
      final Map<String, String> parameters, final PropertiesDocument document,
      final String content)
  {
    // The target comes back already HTML-encoded, or null when no link property gives a non-blank
    // value.
    final String encodedTargetUri =
        calcTargetUri(parameters, document, conversionContext);

    final StringBuilder buffer = new StringBuilder(512);

    if (encodedTargetUri != null)
    {
      // A link property takes precedence over add-link, which defaults to "false" here.
      buffer.append("<a href=\"" + encodedTargetUri + "\">")
          .append(content)
          .append("</a>");
    }
    else if (isAddLink(parameters, "false"))
    {
      final String url =
          bootstrapManager.getWebAppContextPath() + document.getUrlPath();
      buffer.append("<a href=\"" + url + "\">").append(content).append("</a>");
    }
    else
    {
      buffer.append(content);
    }

    return buffer.toString();
  }

  private String calcTargetUri(final Map<String, String> parameters,
      final PropertiesDocument document,
      final ConversionContext baseContext) throws PropertyPathRecursionException
  {
    // This is the link-property parameter, not the displayed property.
    final String linkPropertyName =
        getParameter(parameters, PARAM_LINK_PROPERTY, null);
    if (StringUtils.isNotBlank(linkPropertyName))
    {
      final ConversionContext context =
          document.createContext(baseContext);

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Checking recursion with {} on {}: {}", linkPropertyName,
            document.getDocumentId(),
            context.getProperty("de.cytetix.projectdoc.property.tracker"));
      }
      
      // The check runs before the link property is rendered. A link property that leads back along
      // the current property path therefore throws here instead of recursing.
      PropertyPathTracker.checkForPropertyRecursion(context, document.getDocumentId(),
          linkPropertyName);

      if (LOG.isDebugEnabled())
      {
        LOG.debug("No recursion detected with {} on {}.", linkPropertyName, document.getDocumentId());
      }
      
      final DocumentProperty linkProperty =
          document.getProperty(linkPropertyName);
      if (linkProperty != null)
      {
        // Rendering stores the value on the property, which determineUrl then reads through
        // getRenderedValue.
        linkProperty.renderAndSet(context, creator);
        final String normalizedRenderedValue =
            determineUrl(context, document.getDocumentId(), linkProperty);
        if (StringUtils.isNotBlank(normalizedRenderedValue))
        {
          // The URL is encoded because renderContent places it directly inside the quoted href
          // attribute.
          final String encodedTargetUriString =
              EncodingUtils.htmlEncode(normalizedRenderedValue);
          return encodedTargetUriString;
        }
      }
    }     

    return null;
  }

  /**
   * The greedy, line-spanning ".*" makes the match use the last href that is followed by plain
   * link text and "</a>". For example, '<a href="x">X</a>, <a href="y">Y</a>' yields "y".
   */
  private static final Pattern A_MATCHER =
      Pattern.compile("<a.*href=\"([^\"]+)\"[^>]*>([^<]+)</a>",
          Pattern.DOTALL);

  /**
   * The same greedy form picks the src of the last img tag in the value.
   */
  private static final Pattern IMG_MATCHER = Pattern.compile(
      "<img.*src=\"([^\"]+)\"[^>]*>", Pattern.DOTALL);

  protected String determineUrl(final ConversionContext conversionContext,
      long documentId, final DocumentProperty property)
  {
    final String propertyValue = property.getRenderedValue();
    
    // An error box in the rendered link value is reported as a recursion, using the tracker stored
    // in the context.
    if (PropertyPathTracker.hasErrorMessageBox(propertyValue))
    {
      throw new PropertyPathRecursionException(
          (PropertyPathTracker) conversionContext
              .getProperty("de.cytetix.projectdoc.property.tracker"),
          documentId, property.getName());
    }
      
    // Anchors are tried before images, so an image wrapped in a link returns the link's href only
    // if the anchor text has no tag.
    final Matcher aMatcher = A_MATCHER.matcher(propertyValue);
    if (aMatcher.find())
    {
      final String item = aMatcher.group(1);
      return item;
    }

    final Matcher imgMatcher = IMG_MATCHER.matcher(propertyValue);
    if (imgMatcher.find())
    {
      final String item = imgMatcher.group(1);
      return item;
    }

    // Fallback for values without markup, such as a bare URL in plain text.
    return property.getNormalizedRenderedValue();
  }
}
