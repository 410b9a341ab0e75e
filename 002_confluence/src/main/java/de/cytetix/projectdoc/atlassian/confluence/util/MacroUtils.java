package de.cytetix.projectdoc.atlassian.confluence.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects some util methods in macro context.
 */
public final class MacroUtils
{
  // ********************************* Fields *********************************

  /**
   * An HTML fragment to render for a non-logged in user with not enough
   * permissions to view any projectdoc content.
   *
   * @see #noPermissionHtmlFragment()
   */
  private static final String NO_PERMISSION_HTML_FRAGMENT =
      "<span class=\"no-permission\"></span>";

  // ******************************* Constructors *****************************

  private MacroUtils()
  {
    // all static
  }

  // ********************************* Methods ********************************

  /**
   * Extracts the first parameter value from the parameters that matches the
   * given {@code paramName} and returns the value, or {@code defaultValue} if
   * no match can be found.
   *
   * @param parameters the macro parameters to pull the actual parameter from.
   * @param paramName the name of the parameter to extract.
   * @param defaultValue the value to return if no value can be found for the
   *          {@code paramName}.
   * @return the value as String if the paramName can be found; or the {@code
   *         defaultValue} if the paramName can not be found.
   */
  public static String getParameter(final Map<String, String> parameters,
      final String paramName, final String defaultValue)
  {
    // Only a missing key or a key mapped to null falls back to the default. An empty or blank
    // value is returned as is.
    final String value = parameters.get(paramName);
    if (value == null)
    {
      return defaultValue;
    }
    return value;
  }

  /**
   * Extracts the first parameter value from the parameters that matches the
   * given {@code paramName} and interprets the result as boolean parsing the
   * result with {@link Boolean#parseBoolean(String)}.
   *
   * @param parameters the macro parameters to pull the actual parameter from.
   * @param paramName the name of the parameter to extract.
   * @param defaultValue the value to return if no value can be found for the
   *          {@code parameterName}.
   * @return the value as String if the parameterName can be found; or the
   *         {@code defaultValue} if the parameterName can not be found.
   */
  public static boolean getParameterAsBoolean(
      final Map<String, String> parameters, final String paramName,
      final String defaultValue)
  {
    // The default string goes through the same parsing as a real value. A default of "TRUE" yields
    // true, and a null default yields false.
    final String valueString = getParameter(parameters, paramName, defaultValue);
    final boolean value = Boolean.parseBoolean(valueString);
    return value;

  }

  /**
   * Extracts the first parameter value from the parameters that matches the
   * given {@code paramName} and interprets the result as boolean parsing the
   * result with {@link Boolean#parseBoolean(String)}.
   *
   * @param parameters the macro parameters to pull the actual parameter from.
   * @param paramName the name of the parameter to extract.
   * @param defaultValue the value to return if no value can be found for the
   *          {@code parameterName}.
   * @return the value as String if the parameterName can be found; or the
   *         {@code defaultValue} if the parameterName can not be found.
   */
  public static boolean getParameterAsBoolean(
      final Map<String, String> parameters, final String paramName,
      final boolean defaultValue)
  {
    // Null is passed as the default so that a missing key can be told apart from a present value.
    // Only a missing key returns the boolean default.
    final String valueString = getParameter(parameters, paramName, null);
    if (valueString == null)
    {
      return defaultValue;
    }

    // Any present value other than a case-insensitive "true" yields false, including "yes", "1"
    // and the empty string.
    final boolean value = Boolean.parseBoolean(valueString);
    return value;

  }

  /**
   * Extracts the first parameter value from the parameters that matches the
   * given {@code paramName} and interprets the result as integer parsing the
   * result with {@link Integer#decode(String)}.
   *
   * @param parameters the macro parameters to pull the actual parameter from.
   * @param paramName the name of the parameter to extract.
   * @param defaultValue the value to return if no value can be found for the
   *          {@code parameterName}.
   * @return the value as integer if the parameterName can be found; or the
   *         {@code defaultValue} if the parameterName can not be found.
   * @throws NumberFormatException if the string does not contain a parsable
   *           <code>Integer</code>.
   */
  public static Integer getParameterAsInteger(
      final Map<String, String> parameters, final String paramName,
      final Integer defaultValue) throws NumberFormatException
  {
    // Null is passed as the default so that the Integer default is returned unparsed. That default
    // may itself be null.
    final String valueString = getParameter(parameters, paramName, null);
    if (valueString == null)
    {
      return defaultValue;
    }

    // decode also accepts hex and octal prefixes and a sign. For example, "0x10" gives 16 and
    // "010" gives 8. A blank value throws NumberFormatException.
    final Integer value = Integer.decode(valueString);
    return value;
  }

  /**
   * Extracts the first parameter value from the parameters that matches the
   * given {@code paramName} and interprets the result as integer parsing the
   * result with {@link Integer#decode(String)}. However, in case of an error,
   * {@code defaultValue} is returned instead of raising an exception.
   *
   * @param parameters the macro parameters to pull the actual parameter from.
   * @param paramName the name of the parameter to extract.
   * @param defaultValue the value to return if no value can be found for the
   *          {@code parameterName}.
   * @return the value as integer if the parameterName can be found and is a
   *         valid number; or the {@code defaultValue} otherwise.
   */
  public static Integer getParameterAsIntegerSafe(
      final Map<String, String> parameters, final String paramName,
      final Integer defaultValue)
  {
    try
    {
      // A bad value and a missing key both end in defaultValue, so callers cannot tell the two
      // apart.
      return getParameterAsInteger(parameters, paramName, defaultValue);
    }
    catch (final NumberFormatException e)
    {
      // swallow
      return defaultValue;
    }
  }

  /**
   * Returns the current authenticated users.
   *
   * @see AuthenticatedUserThreadLocal#get()
   *
   * @return the current authenticated users.
   */
  public static ConfluenceUser getAuthenticatedUser()
  {
    return AuthenticatedUserThreadLocal.get();
  }

  /**
   * Converts a string to a string that does not get tokenized by the Wiki
   * engine. This is needed in order to link to targets on the same page that
   * are all starting with the same tokens.
   *
   * @param value the value that might be tokenized.
   * @return the anti-tokenized value.
   */
  public static String antiTokenize(final String value)
  {
    // Null, empty and blank input is returned unchanged, without the trailing marker.
    if (StringUtils.isNotBlank(value))
    {
      final int length = value.length();
      final StringBuilder buffer = new StringBuilder(length);

      for (int i = 0; i < length; i++)
      {
        final char c = value.charAt(i);
        // Each non-alphanumeric character is replaced one for one, so the length is kept. For
        // example, "a-b c" becomes "axbxc" before the suffix is added.
        if (Character.isLetterOrDigit(c))
        {
          buffer.append(c);
        }
        else
        {
          buffer.append('x');
        }
      }

      // Anti-tokenize at the end as well, in order to make sure no combination
      // is a Wiki token by accident.
      buffer.append('x');

      // The result is always one character longer than the input and always ends in 'x'.
      // isNotAntiTokenized depends on that final 'x'.
      final String antiTokenized = buffer.toString();
      return antiTokenized;
    }

    return value;
  }

  /**
   * Checks whether the value seems to be not anti-tokenized.
   *
   * @param value the value to check.
   * @return {@code true} if the value seems not to be tokenized, {@code false}
   *         otherwise.
   */
  public static boolean isNotAntiTokenized(final String value)
  {
    // This is only a heuristic based on the trailing 'x'. Any plain value that happens to end in
    // 'x' counts as anti-tokenized, and null returns false.
    return value != null && !value.endsWith("x");
  }

  /**
   * Checks whether a given {@link ContentEntityObject} represents an existing
   * page.
   *
   * @param contentEntity the {@link ContentEntityObject} to check.
   * @return {@code true} if an existing page is represented, {@code false}
   *         otherwise.
   */
  public static boolean isPage(final ContentEntityObject contentEntity)
  {
    // Both conditions must hold, so a Page that has not been persisted yet does not count as a
    // page.
    final boolean isPage =
        contentEntity instanceof Page && contentEntity.isPersistent();
    return isPage;
  }

  /**
   * Checks whether a given {@link ContentEntityObject} has a label of the
   * {@link Namespace#GLOBAL} label type and the given {@code labelName}.
   *
   * @param contentEntity the {@link ContentEntityObject} to check.
   * @param labelName the name of the label to check.
   * @return {@code true} if the entity has such a label, {@code false}
   *         otherwise.
   */
  public static boolean isLabeledWith(final ContentEntityObject contentEntity,
      final String labelName)
  {
    // Only global-namespace labels are matched. A label with the same name in another namespace is
    // ignored.
    for (final Label label : contentEntity.getLabels())
    {
      if (isGlobalLabel(label, labelName))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks whether a label is a {@link Namespace#GLOBAL} label with a given
   * {@code labelName}.
   *
   * @param label the {@link Label} to check.
   * @param labelName the name of the label to check.
   * @return {@code true} if a global label is represented, {@code false}
   *         otherwise.
   */
  public static boolean isGlobalLabel(final Label label, final String labelName)
  {
    // labelName must not be null, because equals is called on it.
    if (Namespace.GLOBAL.equals(label.getNamespace())
        && labelName.equals(label.getName()))
    {
      return true;
    }

    return false;
  }

  /**
   * Converts a label to the part after the first ':'.
   *
   * @param label the label to convert.
   * @return the converted label.
   */
  public static String toLabelText(final String label)
  {
    if (label == null)
    {
      return label;
    }

    // If there is no ':', indexOf gives -1, so the start becomes 0 and the label is returned
    // whole.
    final int startOfLabelText = label.indexOf(':') + 1;
    // The text after the colon must be at least two characters long. "ns:ab" gives "ab", while
    // "ns:a" and "ns:" are returned unchanged.
    if (startOfLabelText > 0 && startOfLabelText < label.length() - 1)
    {
      final String labelText = label.substring(startOfLabelText);
      return labelText;
    }

    return label;
  }

  /**
   * Checks if a label is valid in the context of {@code doctypeLabel}.
   *
   * @param doctypeLabel the label text of the doc type label.
   * @param labelText the label to check as string.
   * @return {@code true} if the label is not one of the known exceptions.
   */
  public static boolean isValidLabel(final String doctypeLabel,
      final String labelText)
  {
    // Blank labels, the two fixed projectdoc labels and the doctype's own label are all rejected.
    return StringUtils.isNotBlank(labelText)
        && !"projectdoc-index".equals(labelText)
        && !"projectdoc".equals(labelText)
        && !Objects.equals(doctypeLabel, labelText);
  }


  /**
   * Adds a reference to a document.
   *
   * @see #handleReference(ConversionContext, String, String, String)
   *
   * @param conversionContext the context of the rendered content.
   * @param propertyName the name of the link check property.
   * @param doc the document being referenced.
   * @deprecated Use
   *             {@link ReferenceUtils#handleReference(ConversionContext, String, PropertiesDocument)}
   *             instead.
   */
  @Deprecated
  public static void handleReference(
      final ConversionContext conversionContext, final String propertyName,
      final PropertiesDocument doc)
  {
    // This only delegates and keeps the old entry point for existing callers.
    ReferenceUtils.handleReference(conversionContext, propertyName, doc);
  }

  /**
   * Adds a reference to a document.
   *
   * @param conversionContext the context of the rendered content.
   * @param propertyName the name of the link check property.
   * @param spaceKey the space key of the referenced page.
   * @param pageTitle the page title of the referenced page.
   * @deprecated Use
   *             {@link ReferenceUtils#handleReference(ConversionContext, String, String, String)}
   *             instead.
   */
  @Deprecated
  public static void handleReference(
      final ConversionContext conversionContext, final String propertyName,
      final String spaceKey, final String pageTitle)
  {
    ReferenceUtils.handleReference(conversionContext, propertyName, spaceKey,
        pageTitle);
  }

  /**
   * Adds references to the contents plus additionally include the parent of the
   * document.
   *
   * @param conversionContext the context of the rendered content.
   * @param propertyName the name of the link check property.
   * @param parentDocument an optional document representing the parent of the
   *          contents. If {@code null} no parent is handled.
   * @deprecated Use
   *             {@link ReferenceUtils#handleParentNameReferences(ConversionContext, String, PropertiesDocument)}
   *             instead.
   */
  @Deprecated
  public static void handleParentNameReferences(
      final ConversionContext conversionContext, final String propertyName,
      final PropertiesDocument parentDocument)
  {
    ReferenceUtils.handleParentNameReferences(conversionContext, propertyName,
        parentDocument);
  }

  /**
   * Adds references to the contents plus additionally include the parent of the
   * document.
   *
   * @param conversionContext the context of the rendered content.
   * @param propertyName the name of the link check property.
   * @param result the list of content pages to test.
   * @deprecated Use
   *             {@link ReferenceUtils#handlePropertyReferences(ConversionContext, String, List)}
   *             instead.
   */
  @Deprecated
  public static void handlePropertyReferences(
      final ConversionContext conversionContext, final String propertyName,
      final List<ProjectdocPropertiesDocumentFacade> result)
  {
    ReferenceUtils.handlePropertyReferences(conversionContext, propertyName,
        result);
  }

  /**
   * Checks if a page only consists of some html markup but no text. In other
   * words: if the page does not have any content.
   *
   * @param body the body of the page to check.
   * @return {@code true} if the body of the page is empty (white space
   *         ignored), {@code false} otherwise.
   */
  public static boolean isEmpty(final String body)
  {
    // A new helper is created on every call.
    return EmptyPageBodyHelper.createWithoutIgnore().isEmpty(body);
  }

  /**
   * Renders a page with some generic information about the page to create
   * content.
   *
   * @param i18n the Confluence i18n infrastructure.
   * @param keyPrefix the prefix of the resource keys.
   * @return the HTML as string.
   */
  public static String renderHelpAndErrorPage(final I18NBean i18n,
      final String keyPrefix)
  {
    // The key naming convention is used: prefix plus ".title", ".summary", ".contents" and ".ref".
    // For example, "x.y" reads "x.y.title" and so on.
    return renderHelpAndErrorPage(i18n, keyPrefix + ".title",
        keyPrefix + ".summary", keyPrefix + ".contents", keyPrefix + ".ref");
  }

  /**
   * Renders a page with some generic information about the page to create
   * content.
   *
   * @param i18n the Confluence i18n infrastructure.
   * @param keyPrefix the prefix of the resource keys.
   * @return the HTML as string.
   */
  public static String renderHelpAndErrorPageNoRef(final I18NBean i18n,
      final String keyPrefix)
  {
    // A null ref key means no reference paragraph is rendered.
    return renderHelpAndErrorPage(i18n, keyPrefix + ".title",
        keyPrefix + ".summary", keyPrefix + ".contents", null);
  }

  /**
   * Renders a page with some generic information about the macro when it not
   * yet contains any content.
   *
   * @param i18n the Confluence i18n infrastructure.
   * @param titleKey the key of the title (first level of the page).
   * @param summaryKey the key of the summary (top-most paragraph).
   * @param contentsKey the key of the contents (main paragraph to render).
   * @return the HTML as string.
   */
  public static String renderHelpAndErrorPage(final I18NBean i18n,
      final String titleKey, final String summaryKey, final String contentsKey)
  {
    return renderHelpAndErrorPage(i18n, titleKey, summaryKey, contentsKey, null);
  }

  /**
   * Renders a page with some generic information about the macro when it not
   * yet contains any content. If a reference key is specified, the referenced
   * text is added.
   *
   * @param i18n the Confluence i18n infrastructure.
   * @param titleKey the key of the title (first level of the page).
   * @param summaryKey the key of the summary (top-most paragraph).
   * @param contentsKey the key of the contents (main paragraph to render).
   * @param refKey a key to the reference documentation of the macro.
   * @return the HTML as string.
   */
  public static String renderHelpAndErrorPage(final I18NBean i18n,
      final String titleKey, final String summaryKey, final String contentsKey,
      final String refKey)
  {
    // "unspecific" is the context value written into the data attribute when the caller gives
    // none.
    return renderHelpAndErrorPage(i18n, titleKey, summaryKey, contentsKey,
        refKey, "unspecific");
  }

  /**
   * Renders a page with some generic information about the macro when it not
   * yet contains any content. If a reference key is specified, the referenced
   * text is added.
   *
   * @param i18n the Confluence i18n infrastructure.
   * @param titleKey the key of the title (first level of the page).
   * @param summaryKey the key of the summary (top-most paragraph).
   * @param contentsKey the key of the contents (main paragraph to render).
   * @param refKey a key to the reference documentation of the macro.
   * @param contextName the name of the context where this error message needs
   *          to be switched as CSS selector.
   * @return the HTML as string.
   */
  public static String renderHelpAndErrorPage(final I18NBean i18n,
      final String titleKey, final String summaryKey, final String contentsKey,
      final String refKey, final String contextName)
  {
    // The texts are inserted into the HTML without escaping, so the resource texts must already be
    // valid markup.
    final StringBuilder buffer = new StringBuilder(1024);
    final String title = i18n.getText(titleKey);
    final String summary = i18n.getText(summaryKey);
    final String contents = i18n.getText(contentsKey);
    final String ref = refKey != null ? i18n.getText(refKey) : null;
    // contextName ends up as the value of the data-projectdoc-no-property-value-but attribute. A
    // null contextName is written as the literal "null".
    buffer
        .append(
            "<div class=\"aui-message error projectdoc-box shadowed information-macro\"")
        .append(" data-projectdoc-box-type=\"error\" ")
        .append("data-projectdoc-no-property-value-but").append("=\"")
        .append(contextName).append("\">\n");
    buffer.append("  <div class=\"box-icon box-icon-error\">").append("</div>\n");
    buffer.append("  <div class=\"title\">").append(title).append("</div>\n");
    buffer.append("  <div class=\"message-content\"><p><strong><i>")
        .append(summary).append("</i></strong></p>\n").append("<p>")
        .append(contents).append("</p>");
    if (ref != null)
    {
      buffer.append("<p>").append(ref).append("</p>\n");
    }
    buffer.append("  </div>\n").append("</div>\n");
    final String error = buffer.toString();
    return error;
  }

  /**
   * Renders a page with some generic information about the macro when it not
   * yet contains any content.
   *
   * @param i18n the Confluence i18n infrastructure.
   * @param keyPrefix the prefix of the resource keys.
   * @param contentsArguments the optional arguments for the MessageFormat of
   *          the contents entry.
   * @return the HTML as string.
   */
  public static String renderHelpAndErrorPage(final I18NBean i18n,
      final String keyPrefix, final String... contentsArguments)
  {
    // The prefix is expanded to all four keys, including ".ref", so a ".ref" resource is looked up
    // here as well.
    return renderHelpAndErrorPage(i18n, keyPrefix + ".title",
        keyPrefix + ".summary", keyPrefix + ".contents", keyPrefix + ".ref",
        contentsArguments);
  }

  /**
   * Renders a page with some generic information about the macro when it not
   * yet contains any content.
   *
   * @param i18n the Confluence i18n infrastructure.
   * @param titleKey the key of the title (first level of the page).
   * @param summaryKey the key of the summary (top-most paragraph).
   * @param contentsKey the key of the contents (main paragraph to render).
   * @param refKey a key to the reference documentation of the macro.
   * @param contentsArguments the optional arguments for the MessageFormat of
   *          the contents entry.
   * @return the HTML as string.
   */
  public static String renderHelpAndErrorPage(final I18NBean i18n,
      final String titleKey, final String summaryKey, final String contentsKey,
      final String refKey, final String... contentsArguments)
  {
    final StringBuilder buffer = new StringBuilder(1024);

    final String title = i18n.getText(titleKey);
    final String summary = i18n.getText(summaryKey);
    // Only the contents text receives the format arguments. The title, summary and ref texts are
    // looked up without them.
    final String contents = i18n.getText(contentsKey, contentsArguments);
    final String ref = refKey != null ? i18n.getText(refKey) : null;
    renderHelpAndErrorPageWithContents(buffer, title, summary, contents, ref);

    return buffer.toString();
  }

  /**
   * Renders a page with some generic information about the macro when it not
   * yet contains any content. If a reference text is specified, it is added.
   *
   * @param title the title (first level of the page).
   * @param summary the summary (top-most paragraph).
   * @param contents the contents (main paragraph to render).
   * @param ref the reference documentation of the macro.
   * @return the HTML as string.
   */
  public static String renderHelpAndErrorPageWithContents(final String title,
      final String summary, final String contents, @Nullable final String ref)
  {
    final StringBuilder buffer = new StringBuilder(1024);
    renderHelpAndErrorPageWithContents(buffer, title, summary, contents, ref);
    return buffer.toString();
  }

  /**
   * Renders the standard error message with additional contents.
   *
   * @param buffer the buffer to write to.
   * @param title the title (first level of the page).
   * @param summary the summary (top-most paragraph).
   * @param contents the contents (main paragraph to render).
   * @param ref the reference documentation of the macro.
   */
  private static void renderHelpAndErrorPageWithContents(
      final StringBuilder buffer, final String title, final String summary,
      final String contents, final String ref)
  {
    // This box does not carry the context data attribute that the six-argument overload writes.
    // Its opening tag is built differently.
    buffer
        .append(
            "<div class=\"aui-message aui-message-error error projectdoc-box shadowed information-macro\"")
        .append(" data-projectdoc-box-type=\"error\"")
        .append(">\n");
    buffer.append("  <div class=\"box-icon box-icon-error\">").append("</div>\n");
    buffer.append("  <div class=\"title\">").append(title).append("</div>\n");
    buffer.append("  <div class=\"message-content\"><p><strong><i>")
        .append(summary).append("</i></strong></p>\n").append("<p>")
        .append(contents).append("</p>");
    // When ref is null, the reference paragraph is left out entirely.
    if (ref != null)
    {
      buffer.append("<p>").append(ref).append("</p>\n");
    }
    buffer.append("  </div>\n").append("</div>\n");
  }

  /**
   * Returns the HTML fragment to be rendered in a macro if no permission is
   * given for a non-logged in user to obtain the content.
   */
  public static String noPermissionHtmlFragment()
  {
    return NO_PERMISSION_HTML_FRAGMENT;
  }

  /**
   * Extracts a property and returns it as boolean value.
   *
   * @param conversionContext the context with all the information.
   * @param propertyName the name of the property to extract.
   * @param defaultValue the value to return of the property is not present or
   *          neither a boolean nor a string.
   * @return the boolean value of the property.
   */
  public static boolean getPropertyAsBoolean(
      final ConversionContext conversionContext, final String propertyName,
      final boolean defaultValue)
  {
    // A property of any other type, or a missing property, falls back to the default.
    final Object value = conversionContext.getProperty(propertyName);
    if (value instanceof Boolean)
    {
      return ((Boolean) value).booleanValue();
    }

    if (value instanceof String)
    {
      // A String property is parsed, so any text other than a case-insensitive "true" yields
      // false, not the default.
      return Boolean.parseBoolean((String) value);
    }

    return defaultValue;
  }

  /**
   * Returns CSS selectors defined in a parameter.
   *
   * @param parameters the parameters from which to extract.
   * @param paramName the name of the parameter with the CSS selectors.
   * @return the translated CSS selectors or {@code null} otherwise.
   */
  @Nullable
  public static String getParameterAsCss(final Map<String, String> parameters,
      final String paramName)
  {
    return getParameterAsCss(parameters, paramName, null);
  }

  /**
   * Returns CSS selectors defined in a parameter.
   *
   * @param parameters the parameters from which to extract.
   * @param paramName the name of the parameter with the CSS selectors.
   * @param defaultValue the default value to return if not defined.
   * @return the translated CSS selectors or {@code defaultValue} otherwise.
   */
  @Nullable
  public static String getParameterAsCss(final Map<String, String> parameters,
      final String paramName, final String defaultValue)
  {
    return getParameterAsCss(parameters, paramName, null, defaultValue);
  }

  /**
   * Returns CSS selectors defined in a parameter.
   *
   * @param parameters the parameters from which to extract.
   * @param paramName the name of the parameter with the CSS selectors.
   * @param requiredValues optional values to always add to the parameter value.
   *          This is a String of CSS element separate by spaces.
   * @param defaultValue the default value to return if not defined.
   * @return the translated CSS selectors or {@code defaultValue} otherwise.
   */
  @Nullable
  public static String getParameterAsCss(final Map<String, String> parameters,
      final String paramName, final String requiredValues,
      final String defaultValue)
  {
    // requiredValues always comes first. The comma-separated parameter entries are appended after
    // it, separated by spaces. For example, required "a b" with parameter "c,d" gives "a b c d".
    final StringBuilder buffer = new StringBuilder(64);
    if (StringUtils.isNotBlank(requiredValues))
    {
      buffer.append(requiredValues);
    }
    final String parameterValueAsString =
        getParameter(parameters, paramName, null);
    if (StringUtils.isNotBlank(parameterValueAsString))
    {
      final List<String> list = Utils.splitByCommaToList(parameterValueAsString);
      if (!list.isEmpty())
      {
        for (final String cssElement : list)
        {
          if (buffer.length() > 0)
          {
            buffer.append(' ');
          }
          buffer.append(cssElement);
        }
      }
    }

    // The default is used only when neither requiredValues nor the parameter added anything. The
    // default is returned without the required values.
    if (buffer.length() > 0)
    {
      final String cssValue = buffer.toString();
      return cssValue;
    }

    return defaultValue;
  }

  /**
   * Returns the value of a parameter as encoded CSS selector.
   *
   * @param parameters the parameters from which to extract the value.
   * @param paramName the name of the parameter to extract.
   * @return the value represented as encoded CSS selector, or {@code null} if
   *         no value given.
   */
  @Nullable
  public static String getParameterAsEncodedCss(
      final Map<String, String> parameters, final String paramName)
  {
    final String cssValue = getParameterAsCss(parameters, paramName);
    if (StringUtils.isNotBlank(cssValue))
    {
      // Encoding is applied only to a non-blank result. Otherwise null is returned.
      return EncodingUtils.normalizeToCssSelector(cssValue);
    }

    return null;
  }

  /**
   * Returns the value of a parameter as encoded CSS selector.
   *
   * @param parameters the parameters from which to extract the value.
   * @param paramName the name of the parameter to extract.
   * @param defaultValue the default value to return if not defined.
   * @return the value represented as encoded CSS selector, or {@code null} if
   *         no value given.
   */
  @Nullable
  public static String getParameterAsEncodedCss(
      final Map<String, String> parameters, final String paramName,
      final String defaultValue)
  {
    final String cssValue = getParameterAsCss(parameters, paramName, defaultValue);
    if (StringUtils.isNotBlank(cssValue))
    {
      // A non-blank default is encoded as well, since it flows through the same path as a
      // parameter value.
      return EncodingUtils.normalizeToCssSelector(cssValue);
    }

    return null;
  }

  /**
   * Returns the value of a parameter as encoded CSS selector.
   *
   * @param parameters the parameters from which to extract the value.
   * @param paramName the name of the parameter to extract.
   * @param requiredValues optional values to always add to the parameter value.
   *          This is a String of CSS element separate by spaces.
   * @param defaultValue the default value to return if not defined.
   * @return the value represented as encoded CSS selector, or {@code null} if
   *         no value given.
   */
  @Nullable
  public static String getParameterAsEncodedCss(
      final Map<String, String> parameters, final String paramName,
      final String requiredValues, final String defaultValue)
  {
    final String cssValue =
        getParameterAsCss(parameters, paramName, requiredValues, defaultValue);
    if (StringUtils.isNotBlank(cssValue))
    {
      return EncodingUtils.normalizeToCssSelector(cssValue);
    }

    return null;
  }
}
