package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;

/**
 * Passes a template page and document through the conversion context so that later transclusions
 * use them in place of the transcluded page and document.
 */
public final class Impersonator
{

  // ********************************* Fields *********************************

  public static final String PARAM_IMPERSONATE_DOCUMENT =
      "impersonate-document";

  /**
   * Internal name to pass a page through the context.
   */
  public static final String CONTEXT_KEY_IMPERSONATE_TEMPLATE_PAGE =
      "de.cytetix.projectdoc.transclusion.impersonator.template.page";

  /**
   * Internal name to pass a document through the context.
   */
  public static final String CONTEXT_KEY_IMPERSONATE_TEMPLATE_DOCUMENT =
      "de.cytetix.projectdoc.transclusion.impersonator.template.document";

  /**
   * The name of the CSS class that is appended to the transclusion in case an
   * impersonator is active.
   */
  public static final String CSS_IMPERSONATOR = "projectdoc-impersonator";

  // ********************************* Methods ********************************


  void setToContext(final ProjectdocMacroContext macroContext,
      final Page transcludedPage, final PropertiesDocument transcludedDocument)
  {
    final ConversionContext conversionContext =
        macroContext.getConversionContext();
    setToContext(conversionContext, transcludedPage, transcludedDocument);
  }

  void setToContext(final ConversionContext conversionContext,
      final Page transcludedPage, final PropertiesDocument transcludedDocument)
  {
    // Both keys are set together. calcPage reads only the page key and calcDocument only the
    // document key, so setting just one would mix template and transcluded sources.
    conversionContext.setProperty(CONTEXT_KEY_IMPERSONATE_TEMPLATE_PAGE,
        transcludedPage);
    conversionContext.setProperty(CONTEXT_KEY_IMPERSONATE_TEMPLATE_DOCUMENT,
        transcludedDocument);
  }

  ContentEntityObject calcPage(final ProjectdocMacroContext macroContext,
      final ContentEntityObject transcludedPage)
  {
    // A null property casts to null. A value of another type throws ClassCastException.
    final ContentEntityObject impersonatorPageTemplate =
        ContentEntityObject.class.cast(
            macroContext.getConversionContextProperty(
                CONTEXT_KEY_IMPERSONATE_TEMPLATE_PAGE));
    // Without a template page in the context, the transcluded page is used unchanged.
    final ContentEntityObject page = impersonatorPageTemplate != null
        ? impersonatorPageTemplate : transcludedPage;
    return page;
  }

  PropertiesDocument calcDocument(
      final TransclusionContext transclusionContext,
      final PropertiesDocument transcludedDocument)
  {
    final PropertiesDocument impersonatorDocumentTemplate =
        PropertiesDocument.class.cast(
            transclusionContext.getConversionContext().getProperty(
                CONTEXT_KEY_IMPERSONATE_TEMPLATE_DOCUMENT));
    // Without a template document in the context, the transcluded document is used unchanged.
    final PropertiesDocument document = impersonatorDocumentTemplate != null
        ? impersonatorDocumentTemplate : transcludedDocument;
    return document;
  }


  /**
   * Returns the CSS class to add to the transclusion div. This is merely a
   * support to better style content.
   *
   * @param transclusionContext the context of the processing of the current
   *          transclusion.
   * @return the CSS class to apply.
   */
  public String getCssClass(final TransclusionContext transclusionContext)
  {
    // Only the page key is checked. A document template alone adds no CSS class.
    if (null != transclusionContext.getConversionContext().getProperty(
        CONTEXT_KEY_IMPERSONATE_TEMPLATE_PAGE))
    {
      return CSS_IMPERSONATOR;
    }
    return "";
  }

}
