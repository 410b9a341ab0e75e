/*
 * Renders one property of a related document (the caller passes in the parent) as inline HTML, and
 * decides whether a parent's doctype matches what should be shown. The map-based createContent
 * reads the display flags from the macro parameters and passes them to the full overload. That
 * overload renders the property in a context derived from that document and optionally normalizes
 * it. It then adds any append text and outputs it as a link, a span or plain text. Rendered date
 * values also get a data attribute with their time in milliseconds.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.url.UrlPageInfoBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.ConfluenceDateParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for all macros that display properties on ancestor documents.
 */
public abstract class AbstractAncestorPropertyMacro
    extends AbstractDisplayDocumentPropertyMacro
{
  // ********************************* Fields *********************************

  protected static final String PARAM_THIS_PROPERTY_NAME = "property";

  /**
   * Used as a parent doctype name that accepts any parent, but only when the parent has a doctype
   * property at all.
   */
  public static final String ANY_DOCTYPE_MARKER = "#ANY";

  /**
   * Parameter that turns normalization of the rendered value on or off; createContent defaults it
   * to "true".
   */
  public static final String PARAM_NORMALIZE_VALUE = "normalize-value";

  // ****************************** Constructors ******************************

  public AbstractAncestorPropertyMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager)
  {
    super(core, user, bootstrapManager);
  }

  // ********************************* Methods ********************************

  protected boolean doDoctypesMatchToDisplayContent(
      final ConversionContext thisConversionContext,
      final DocumentProperty thisDoctype,
      final ConversionContext parentConversationContext,
      final DocumentProperty parentDoctype, final String parentDoctypeName)
  {
    // A parent without a doctype property falls through. Because the marker is not blank, the call
    // then returns false at the explicit-name branch.
    if (parentDoctype != null && ANY_DOCTYPE_MARKER.equals(parentDoctypeName))
    {
      return true;
    }

    if (parentDoctype != null)
    {
      // The comparisons below work on rendered values, so the parent doctype is rendered in the
      // parent's own context first.
      parentDoctype.renderAndSet(parentConversationContext, creator);
    }

    // When a name is given, only the parent's doctype is checked against it; this document's
    // doctype is not used.
    if (StringUtils.isNotBlank(parentDoctypeName))
    {
      return parentDoctype != null && DocumentProperty
          .equalsAnyNormalizedRenderedValue(parentDoctype, parentDoctypeName);
    }
    else
    {
      // With no name, the parent must share this document's doctype, and both properties must
      // exist.
      if (thisDoctype != null && parentDoctype != null)
      {
        // This document's doctype is rendered only in this branch, because only this comparison
        // needs it.
        thisDoctype.renderAndSet(thisConversionContext, creator);
        return DocumentProperty.equalsNormalizedRenderedValue(thisDoctype,
            parentDoctype);
      }
      else
      {
        return false;
      }
    }
  }

  /**
   * Parameter-driven entry point: links default to on and normalization defaults to on, so a bare
   * macro produces a normalized link.
   */
  protected String createContent(final Map<String, String> parameters,
      final ConversionContext conversionContext, final String propertyName,
      final String defaultNotSet, final PropertiesDocument parentDocument)
  {
    final boolean isPrependNewline = isPrependNewline(parameters);

    final String appendText = getAppendText(parameters);
    final boolean isAppend = isAppend(parameters);

    final boolean renderLink = isAddLink(parameters, "true");
    final boolean normalizeValue = getParameterAsBoolean(parameters,
        PARAM_NORMALIZE_VALUE, "true");

    final String content =
        createContent(conversionContext, parentDocument, propertyName,
            defaultNotSet, isPrependNewline, appendText, isAppend, renderLink,
            normalizeValue);
    return content;
  }

  protected String createContent(final ConversionContext baseContext,
      final PropertiesDocument document, final String propertyName,
      final String defaultNotSet, final boolean isPrependNewline,
      final String appendText, final boolean append, final boolean renderLink,
      final boolean normalizeValue)
  {
    // The property is looked up first so the blank check can judge it within the document's own
    // context.
    final DocumentProperty property = document.getProperty(propertyName);
    final ConversionContext conversionContext =
        document.createContext(baseContext);

    if (DocumentProperty.isBlank(creator, conversionContext,
        document.getProjectdocDocument(), property))
    {
      // The default is returned unchanged, with no prepended line break.
      return defaultNotSet;
    }

    final StringBuilder buffer = new StringBuilder(256);

    if (isPrependNewline)
    {
      buffer.append("<br/>");
    }

    final String renderedProperty =
        property.renderAndSet(conversionContext, creator);

    // Break after 1st error.
    if (PropertyPathTracker.hasErrorMessageBox(renderedProperty))
    {
      // An error box is returned alone, without the line break, link or append text.
      return renderedProperty;
    }

    // Adding a link forces normalization, so link text is the normalized value even when
    // normalize-value is "false".
    final boolean isNormalizedValue = normalizeValue || renderLink;
    final String normalizedRenderedProperty = isNormalizedValue
        ? Utils.normalizeRenderedValue(renderedProperty) : renderedProperty;

    // A value that becomes blank after normalization yields "", not the default-not-set text.
    if (StringUtils.isBlank(normalizedRenderedProperty))
    {
      return "";
    }

    //
    // Build the content.
    //

    final String content;

    final StringBuilder contentBuffer = new StringBuilder(256);
    if (appendText != null)
    {
      // Append text is encoded exactly once. When the value is normalized, the whole content is
      // HTML-encoded at output. Otherwise the raw append text is encoded here and the rendered
      // HTML is emitted as is.
      final String renderedAppendText =
          isNormalizedValue ? appendText : EncodingUtils.htmlEncode(appendText);
      if (append)
      {
        contentBuffer.append(normalizedRenderedProperty)
            .append(renderedAppendText);
      }
      else
      {
        contentBuffer.append(renderedAppendText)
            .append(normalizedRenderedProperty);
      }
      content = contentBuffer.toString();
    }
    else
    {
      content = normalizedRenderedProperty;
    }

    final String dataString;

    // Dates are detected on the raw rendered markup, before normalization removes the time
    // element.
    final boolean isDateProperty = renderedProperty.contains("<time ");
    if (isDateProperty)
    {
      final I18NBean i18n = user.createI18n();
      final ConfluenceDateParser parser = new ConfluenceDateParser(i18n,
          i18nService.getDateFormatter());

      final ConfluenceDateParser.DateValue value =
          parser.parse(renderedProperty);

      // The parsed date becomes a data-projectdoc-date-ms attribute, which is later added to the
      // link or span.
      dataString = " data-projectdoc-date-ms=\"" + EncodingUtils
          .encodeHtmlAttributeValue(value.getDateInMs()) + '"';
    }
    else
    {
      dataString = null;
    }

    //
    // Render content.
    //

    if (renderLink)
    {
      // If the content itself is a URI, the link points to it; otherwise it points to the
      // document's page.
      final boolean isUri = UrlPageInfoBuilder.isUri(content);
      if (isUri)
      {
        buffer.append("<a ");
        EncodingUtils.appendEncodedAttribute(buffer, "href", content);
        if (dataString != null)
        {
          buffer.append(dataString);
        }
        buffer.append('>')
            .append(isNormalizedValue ? EncodingUtils.htmlEncode(content)
                : content)
            .append("</a>");
      }
      else
      {
        // The page URL is the web app context path plus the document path, e.g. "/wiki" + "/x/y"
        // gives "/wiki/x/y".
        final String url =
            bootstrapManager.getWebAppContextPath() + document.getUrlPath();
        buffer.append("<a ");
        EncodingUtils.appendEncodedAttribute(buffer, "href", url);
        // The document id is numeric, so it is written into the attribute without encoding.
        buffer.append(" data-projectdoc-id")
            .append("=\"")
            .append(document.getDocumentId())
            .append('"');
        if (dataString != null)
        {
          buffer.append(dataString);
        }
        buffer.append('>')
            .append(isNormalizedValue ? EncodingUtils.htmlEncode(content)
                : content)
            .append("</a>");
      }
    }
    else
    {
      // A data attribute needs an element, so date values are wrapped in a span when no link is
      // rendered.
      if (dataString != null)
      {
        buffer.append("<span ")
            .append(dataString)
            .append('>')
            .append(
                isNormalizedValue ? EncodingUtils.htmlEncode(content) : content)
            .append("</span>");
      }
      else
      {
        buffer.append(isNormalizedValue ? EncodingUtils.htmlEncode(content)
            : content);
      }
    }

    return buffer.toString();
  }
}
