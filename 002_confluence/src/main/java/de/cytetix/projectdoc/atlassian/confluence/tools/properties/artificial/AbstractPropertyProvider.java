/*
 * Builds HTML links to pages and adds computed ("artificial") properties to a ProjectdocDocument
 * for subclasses and other providers. The link path takes the global base URL from the
 * SettingsManager, joins it with the page's URL path and wraps it in an anchor that carries the
 * page ID. The static helpers turn an i18n key into a property name and store a value only when it
 * is not blank, copy a rendered property from a delegate document, or test whether a document
 * holds a property that was not added artificially. Only the link methods use instance state; the
 * static helpers need no instance.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.Doctype;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.CachedPropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Provider of artificial page properties like the link to a page.
 */
public abstract class AbstractPropertyProvider
{
  // ********************************* Fields *********************************

  protected final SettingsManager settingsManager;

  // ****************************** Initializer *******************************

  protected AbstractPropertyProvider(final SettingsManager settingsManager)
  {
    this.settingsManager = settingsManager;
  }

  // ********************************* Methods ********************************

  protected final String createLink(final String documentName, final Page page)
  {
    // The base URL is read from the global settings on every call, so a change there affects all
    // links created afterwards.
    final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

    // LinkCreator joins the base URL and the page's relative URL path into the URL the anchor
    // points to.
    final String url = LinkCreator.connect(baseUrl, page.getUrlPath());

    // The short description is null here, so the anchor built for a page never gets a title
    // attribute.
    return createLink(documentName, null, page.getId(), url);
  }

  protected String createLink(final String documentName,
      final String shortDescription, final long pageId, final String url)
  {
    // The label is HTML-encoded here because createLinkWithEncodedLabel inserts it unchanged;
    // callers whose label is already encoded call that method directly to avoid encoding it twice.
    final String encodedLabel = EncodingUtils.htmlEncode(documentName);
    return createLinkWithEncodedLabel(encodedLabel, shortDescription, pageId,
        url);
  }

  protected static String createLinkWithEncodedLabel(
      final String encodedLabel,
      final String shortDescription, final long pageId, final String url)
  {
    final StringBuilder buffer = new StringBuilder(256);
    // The URL is attribute-encoded, while the page ID is a long and needs no encoding; for ID 123,
    // URL u, label L and no description the result is <a href="u" data-projectdoc-id="123"
    // rel="nofollow">L</a>.
    buffer.append("<a href=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(url))
        .append("\" ")
        .append("data-projectdoc-id")
        .append("=\"")
        .append(pageId)
        .append('"');
    // A null or blank description adds no title attribute at all, rather than an empty one.
    if (StringUtils.isNotBlank(shortDescription))
    {
      EncodingUtils.appendEncodedAttribute(buffer, "title", shortDescription);
    }
    buffer.append(" rel=\"nofollow\">").append(encodedLabel).append("</a>");

    return buffer.toString();
  }

  /**
   * Does nothing for a null user; otherwise stores the user name under the translated property
   * name and the full name under the name that Doctype.createDatePlainFormatPropertyName derives
   * from it, each only if it is not blank.
   */
  protected static void addArtificialDetail(final I18NBean i18n,
      final ProjectdocDocument document, final String doctypePropertyKey,
      final ConfluenceUser user)
  {
    if (user != null)
    {
      final String propertyName = translate(i18n, doctypePropertyKey);

      final String userName = user.getName();
      if (StringUtils.isNotBlank(userName))
      {
        document.putPlainArtificial(propertyName, userName);
      }

      final String fullName = user.getFullName();
      if (StringUtils.isNotBlank(fullName))
      {
        final String plainPropertyName =
            Doctype.createDatePlainFormatPropertyName(propertyName, i18n);
        document.putPlainArtificial(plainPropertyName, fullName);
      }
    }
  }

  /**
   * If the delegate lacks the property named by delegatePropertyKey, nothing is stored on
   * projectdocDocument.
   */
  protected static void setArtificialProperty(
      final CachedPropertiesLoadContext loadContext,
      final ProjectdocDocument projectdocDocument, final FragmentRenderer renderer,
      final ConversionContext conversionContext, final ProjectdocDocument delegate,
      final String delegatePropertyKey, final String propertyKey)
  {
    final String delegatePropertyName = loadContext.getText(delegatePropertyKey);
    final DocumentProperty delegateDoctypeProperty =
        delegate.getProperty(delegatePropertyName);
    if (delegateDoctypeProperty != null)
    {
      // The property must be rendered before its normalized rendered value can be read, so this
      // call comes first.
      delegateDoctypeProperty.renderAndSet(conversionContext, renderer);
      final String delegatePropertyValue =
          delegateDoctypeProperty.getNormalizedRenderedValue();
      // The target name is translated separately, so the copied value may be stored under a name
      // different from the delegate's.
      final String propertyName = loadContext.getText(propertyKey);
      projectdocDocument.putPlainArtificial(propertyName, delegatePropertyValue);
    }
  }

  public static void addArtificialHtmlDetail(final I18NBean i18n,
      final ProjectdocDocument document, final String doctypePropertyKey,
      final String encodedValue, final String normalizedValue)
  {
    // Only the encoded value is checked; a blank encoded value skips the property even when a
    // normalized value is given.
    if (StringUtils.isNotBlank(encodedValue))
    {
      final String name = translate(i18n, doctypePropertyKey);
      document.putHtmlArtificial(name, encodedValue, normalizedValue);
    }
  }

  public static void addPlainArtificialDetail(final I18NBean i18n,
      final ProjectdocDocument document, final String doctypePropertyKey,
      final String value)
  {
    if (StringUtils.isNotBlank(value))
    {
      final String name = translate(i18n, doctypePropertyKey);
      document.putPlainArtificial(name, value);
    }
  }

  public static void addPlainArtificialDetailAlreadyEncoded(
      final I18NBean i18n,
      final ProjectdocDocument document, final String doctypePropertyKey,
      final String encodedValue, final String normalizedValue)
  {
    if (StringUtils.isNotBlank(encodedValue))
    {
      final String name = translate(i18n, doctypePropertyKey);
      document.putPlainArtificialAlreadyEncoded(name, encodedValue,
          normalizedValue);
    }
  }

  /**
   * Falls back to the key itself when the bundle yields a blank text, so a property is never
   * stored under an empty name.
   */
  protected static String translate(final I18NBean i18n, final String key)
  {
    final String value = i18n.getText(key);
    return StringUtils.isNotBlank(value) ? value : key;
  }

  public static boolean hasNonArtificialProperty(final I18NBean i18n,
      final ProjectdocDocument document, final String propertyId)
  {
    // Unlike translate, this uses the i18n text as is, without falling back to the key.
    final String propertyName = i18n.getText(propertyId);
    return hasNonArtificialProperty(document, propertyName);
  }

  public static boolean hasNonArtificialProperty(
      final ProjectdocDocument document, final String propertyName)
  {
    // A missing property counts as not present, so the result is false.
    final DocumentProperty property = document.getProperty(propertyName);
    if (property != null)
    {
      return !property.isArtificial();
    }

    return false;
  }

  public static boolean hasNonArtificialNonNullProperty(final I18NBean i18n,
      final ProjectdocDocument document, final String propertyId)
  {
    final String propertyName = i18n.getText(propertyId);
    return hasNonArtificialNonNullProperty(document, propertyName);
  }

  public static boolean hasNonArtificialNonNullProperty(
      final ProjectdocDocument document, final String propertyName)
  {
    final DocumentProperty property = document.getProperty(propertyName);
    // A property that renders to blank is treated like a missing one, so only a present,
    // non-blank, non-artificial property yields true.
    if (property != null && !DocumentProperty.isBlankRendered(property))
    {
      return !property.isArtificial();
    }

    return false;
  }

  protected static boolean requiresRendering(final DocumentProperty property)
  {
    return property.isUnrendered();
  }
}
