/*
 * Renders transcluded content as plain text instead of HTML. encodeContent takes the content
 * string handed in by the transclusion base class, strips its markup, decodes HTML entities, and
 * can wrap the result in one element with an optional CSS class. overrideParameters turns the
 * reference box off unless the macro already sets that parameter. The constructor passes every
 * service straight to the base class.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupHtmlToText;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionParserService;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transclusion macro rendering the transcluded content as plain text.
 *
 */
public class TransclusionToTextMacro extends AbstractTransclusionMacro
{
  // ********************************* Fields *********************************

  /** The logger instance of this class */
  private static final Logger LOG = LoggerFactory.getLogger(TransclusionToTextMacro.class);

  // ****************************** Constructors ******************************

  public TransclusionToTextMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final XhtmlContentHandler xhtmlContent,
      final PermissionManager permissionManager,
      final GroupManager groupManager,
      final ProjectdocUser user,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final SearchManager searchManager,
      final LabelManager labelManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocPageFragmentsService fragmentService,
      FunctionParserService functionParserService)
  {
    // The subclass holds no services of its own; it relies on the base class for parameter access
    // and the transclusion work.
    super(core, bootstrapManager, xhtmlContent, permissionManager, groupManager,
        user, predefinedSearchBuilder, doctypeService, searchManager,
        labelManager, contentMarkerSupport, fragmentService,
        functionParserService);
  }

  // ********************************* Methods ********************************

  @Override
  protected String encodeContent(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext, final String contentString)
  {
    // Markup is removed first by walking the parsed content with the plain text visitor, so only
    // the text reaches the steps below.
    final String plainText =
        JSoupHtmlToText.toText(contentString, JSoupHtmlToText.PlainTextVisitor.create());
    // Decoding follows text extraction, so entities still present in the extracted text become
    // literal characters.
    final String decodedContent = EncodingUtils.htmlDecode(plainText);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Normalized content:\n{}", decodedContent);
    }

    // The element name is reduced to letters and digits. If that leaves a blank name, as when the
    // parameter is absent, the decoded text is returned bare.
    final String wrappingElement = EncodingUtils.normalizeToLettersAndDigits(
        getParameter(parameters, "wrapping-element", null));
    if (StringUtils.isNotBlank(wrappingElement))
    {
      // Sizes the buffer as the content length plus 32 spare characters for the tags and class
      // attribute. This is only a starting capacity, and the builder grows if it is exceeded.
      final StringBuilder buffer = new StringBuilder(decodedContent.length() + 32);
      buffer.append('<').append(wrappingElement);

      // The CSS parameter is encoded as an attribute value. The class attribute is written only
      // when the result is not blank.
      final String encodedHtmlAttributeCssClass = EncodingUtils.encodeHtmlAttributeValue(
          getParameterAsCss(parameters, "css", null));
      if (StringUtils.isNotBlank(encodedHtmlAttributeCssClass))
      {
        buffer.append(" class=\"").append(encodedHtmlAttributeCssClass).append('"');
      }

      buffer.append('>');
      buffer.append(decodedContent);
      // The closing tag reuses the normalized name so the tags match. For example,
      // wrapping-element "div", css "note" and content "Hello" give <div class="note">Hello</div>.
      buffer.append("</").append(wrappingElement).append('>');
      return buffer.toString();
    }
    // No usable element name was given, so the plain decoded text is the whole result.
    return decodedContent;
  }

  /**
   * This hook changes the parameter map in place. Only a missing render-reference-box key is set
   * to "false"; any value already present, including "true" or an empty string, is kept.
   */
  @Override
  protected void overrideParameters(I18NBean i18n, String body, Map<String, String> parameters,
      ConversionContext conversionContext)
  {
   final boolean renderReferenceBox =
       null == parameters.get("render-reference-box");
   if (renderReferenceBox)
   {
     parameters.put("render-reference-box", "false");
   }
  }
}
