package de.cytetix.projectdoc.atlassian.confluence.macros.quote;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlToText;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Common functionality for quote computation.
 */
public abstract class AbstractQuoteMacro extends LicenseMacro
{
  // ********************************** Fields *********************************

  /**
   * If set, the page location will be derived from this parameter and attached
   * to the quote.
   */
  protected static final String PARAM_SOURCE_PAGE_LOCATION =
      "source-page-location";

  /**
   * The name of the parameter that determines the type of quote.
   */
  protected static final String PARAM_QUOTE_TYPE = "quote-type";

  /**
   * The name of the parameter used to store the HTML id.
   */
  protected static final String PARAM_ID = "id";

  /**
   * Common helper services to work with the user.
   */
  protected final ProjectdocUser user;

  // ***************************** Initialization ******************************

  /**
   * Default constructor. Sets up attached services.
   *
   * @param core common services and utility functionality organized in a single
   *          value object.
   * @param user common methods and helper functions to deal with projectdoc
   *          artifacts.
   */
  protected AbstractQuoteMacro(final CoreMacroServices core,
      final ProjectdocUser user)
  {
    super(core);

    this.user = user;
  }

  // ********************** Macro Implementation **********************

  @Override
  public BodyType getBodyType()
  {
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public OutputType getOutputType()
  {
    return Macro.OutputType.BLOCK;
  }

  // ********************************* Methods *********************************

  /**
   * Renders the start of a BLOCKQUOTE element.
   *
   * @param parameters the macro parameters.
   * @param body the rich text body of the macro.
   * @param context the context the quote is used in.
   * @return a buffer with the markup for the beginning of the BLOCKQUOTE
   *         element.
   */
  protected StringBuilder renderBlockquoteStart(
      final Map<String, String> parameters, final String body,
      final ConversionContext context)
  {
    // Starts a buffer that the caller keeps appending to; the blockquote stays open, so the caller
    // has to close the element.
    final StringBuilder buffer = new StringBuilder(2048);
    buffer.append("<blockquote");

    // A blank or missing id yields no id attribute, so the element is rendered without one.
    final String id = getParameter(parameters, PARAM_ID, null);
    if (StringUtils.isNotBlank(id))
    {
      HtmlIdContext.renderIdAttribute(context, buffer, id);
    }

    // The class attribute has to be written before the closing '>' of the start tag, so this comes
    // after the id and before the body.
    addQuoteClass(parameters, buffer);

    buffer.append(">");

    // The body is appended as given, without encoding, because it is already rich text markup.
    buffer.append(body);

    return buffer;
  }

  /**
   * Renders a HTML string with a given text. The given string is encoded for
   * HTML. If the text is a plain number, it is interpreted as a year and
   * rendered as a link to an external system.
   *
   * @param locale the locale used to identify the user.
   * @param buffer the buffer to attach the outcome to.
   * @param textDate the plain text of the date.
   * @return the buffer that was passed in, but with the date HTML-encoded
   *         attached.
   */
  protected StringBuilder renderDate(final Locale locale,
      final StringBuilder buffer, final String textDate)
  {
    // The encoded text serves as the fallback display, while the raw text is what gets tested for
    // being a year.
    return renderDate(locale, buffer, EncodingUtils.htmlEncode(textDate),
        textDate);
  }

  /**
   * Renders the date provided by a document property. If the normalized value
   * is a plain number, it is interpreted as a year and rendered as a link to
   * an external system. Otherwise the rendered value is attached.
   *
   * @param locale the locale used to identify the user.
   * @param buffer the buffer to attach the outcome to.
   * @param renderedSourceDate the property that provides rendered and
   *          normalized value of the date.
   * @return the buffer that was passed in, but with the date attached.
   */
  protected StringBuilder renderDate(final Locale locale,
      final StringBuilder buffer, final DocumentProperty renderedSourceDate)
  {
    // The normalized value decides whether this is a year; the rendered value, which may hold
    // markup, is used otherwise.
    return renderDate(locale, buffer, renderedSourceDate.getRenderedValue(),
        renderedSourceDate.getNormalizedRenderedValue());
  }

  /**
   * Renders the date. If the normalized value is a plain number, it is
   * interpreted as a year and rendered as a link to an external system.
   * Otherwise the rendered value is attached as it is.
   *
   * @param locale the locale used to identify the user.
   * @param buffer the buffer to attach the outcome to.
   * @param renderedSourceDate the human readable description that comprises the
   *          date.
   * @param normalizedSourceDate the raw representation of the date.
   * @return the buffer that was passed in, but with the date attached.
   */
  private StringBuilder renderDate(final Locale locale,
      final StringBuilder buffer,
      final String renderedSourceDate, final String normalizedSourceDate)
  {
    // Only values that Integer.parseInt accepts count as a year, for example "1850" or "-44";
    // "1850-03" and "c. 1850" are appended as given.
    if (isYear(normalizedSourceDate))
    {
      String lang;
      // German locales link to the German wiki; every other language falls back to English.
      if (locale.getLanguage().equals(new Locale("de", "", "").getLanguage()))
      {
        lang = "de";
      }
      else
      {
        lang = "en";
      }
      // For "1850" in a German locale this produces an anchor to de.wikipedia.org/wiki/1850 with
      // the text 1850.
      buffer.append("<a href='https://").append(lang).append(".wikipedia.org/wiki/")
          .append(EncodingUtils.encodeHtmlAttributeValue(normalizedSourceDate))
          .append("'>")
          .append(EncodingUtils.htmlEncode(normalizedSourceDate))
          .append("</a>");
    }
    else
    {
      // Appended unencoded; the String overload passes text that is already encoded, and the
      // property overload passes a rendered value.
      buffer.append(renderedSourceDate);
    }
    return buffer;
  }

  private boolean isYear(final String sourceDate)
  {
    try
    {
      // A null argument also throws NumberFormatException here, so a null date is treated as not a
      // year.
      Integer.parseInt(sourceDate);
      return true;
    }
    catch (final NumberFormatException e)
    {
      return false;
    }
  }

  /**
   * Normalizes the author's name and registers it with the set of authors
   * attached to the context.
   *
   * @param context the context to attach any temporary values to.
   * @param authorName the name of the author
   * @return the name of the author with all html tags stripped that is {@link
   *         HtmlToText#toText(String) normalized}, the given name if it is
   *         blank, or {@code null} if the context provides no set of authors.
   * @see HtmlToText#toText(String)
   */
  protected String provideAutor(final ConversionContext context,
      final String authorName)
  {
    // Blank names, including null, are returned unchanged and are never registered in the context.
    if (StringUtils.isBlank(authorName))
    {
      return authorName;
    }

    // The set of authors is looked up from the conversion context; if no set was placed there, the
    // name is neither normalized nor recorded.
    final Object instance = context.getProperty("AuthorsOfQuotes");
    if (instance instanceof Set<?>)
    {
      @SuppressWarnings("unchecked")
      final Set<String> set = (Set<String>) instance;
      final String normalizedAuthorName = normalizedAuthor(authorName);
      // The set is shared through the context, so every quote rendered with the same context adds
      // to the same collection.
      set.add(normalizedAuthorName);

      return normalizedAuthorName;
    }

    // Callers have to handle null here even when a non-blank name was passed in.
    return null;
  }

  /**
   * Cleans the author name provided.
   *
   * @param value the HTML notation of the author for a quote.
   * @return the cleaned up author name.
   */
  protected static String normalizedAuthor(final String value)
  {
    final HtmlToText helper = new HtmlToText();
    return helper.toText(value);
  }

  /**
   * Creates a query for the person documents of the given author.
   *
   * @param i18n used to translate the terms with respect to the user's
   *          language.
   * @param spaceKeysSpec the specification of the spaces to query the projectdoc
   *          documents from.
   * @param author the name of the author to query for.
   * @return the unexecuted query ready to be executed.
   */
  protected Query createQuery(final I18NBean i18n,
      final SpaceKeysSpecification spaceKeysSpec, final String author)
  {
    final String name = i18n.getText("projectdoc.doctype.common.name");
    final StringBuilder buffer = new StringBuilder();
    // Builds a constraint such as Name = "Jane", using the localized property name; the author is
    // inserted as is, so a double quote in the name ends the string literal early.
    buffer.append(name).append(" = \"").append(author).append("\"");
    final WhereConstraint where =
        WhereConstraint.createForQuery(buffer.toString());
    final String doctypeName =
        i18n.getText("projectdoc.doctype.common.doctype");
    // This looks up the same key as name above, so the name translation and the constraint refer
    // to the same property.
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    final Query.Translations translations =
        new Query.Translations(doctypeName, nameName);
    // Restricts the query to documents of doctype "person" in the given spaces, run as the current
    // user.
    final Query query = new Query(user, translations, spaceKeysSpec,
        "person", name, where, null);

    return query;
  }

  /**
   * Retrieves the class for the quote from {@link #PARAM_QUOTE_TYPE}. If no
   * explicit value is set, {@code textref} is used.
   *
   * @param parameters the parameters used to determine the quote type.
   * @param buffer the buffer to attach the class definition to.
   * @see #PARAM_QUOTE_TYPE
   */
  protected void addQuoteClass(final Map<String, String> parameters,
      final StringBuilder buffer)
  {
    // When the parameter is missing, "textref" is used; the blank check only comes into play when
    // the parameter is explicitly set to a blank value.
    final String quoteType =
        getParameter(parameters, PARAM_QUOTE_TYPE, "textref");
    if (StringUtils.isNotBlank(quoteType))
    {
      buffer.append(" class=\"").append(EncodingUtils.encodeHtmlAttributeValue(quoteType))
          .append("\"");
    }
  }
}
