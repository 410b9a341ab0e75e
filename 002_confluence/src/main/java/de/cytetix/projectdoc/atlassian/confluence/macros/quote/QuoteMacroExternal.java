package de.cytetix.projectdoc.atlassian.confluence.macros.quote;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a quote with a citation of author and source given as macro
 * parameters.
 * <p>
 * This macro is an alternative to the macro {@link QuoteMacro projectdoc-quote}
 * without the need to document any sources.
 * </p>
 * <p>
 * With the parameter {@link #PARAM_AUTHOR_URI} a hyperlink to a resource
 * describing the author can be specified. If no such link is given, the author
 * is looked up as a document in the search spaces of the space and linked if
 * exactly one document is found.
 * </p>
 * <p>
 * The source of the quote is rendered with the {@link #PARAM_SOURCE source}
 * element, optionally linked with {@link #PARAM_SOURCE_URI} and followed by the
 * {@link #PARAM_SOURCE_DATE publication date}.
 * </p>
 * <h3>Example</h3>
 *
 * <pre>
 * {projectdoc-quote-external:source=Customer Interview|source-date=March 2016|render-anonymous=false}
 * Intuitive things not only scale, but they might also run and jump.
 * {projectdoc-quote-external}
 * </pre>
 */
public class QuoteMacroExternal extends AbstractQuoteMacro {
  // --- constants --------------------------------------------------------

  /**
   * The logger for this class.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(QuoteMacroExternal.class);

  /**
   * The id of the macro to be used in Confluence wiki markup.
   */
  public static final String MACRO_NAME = "projectdoc-quote-external";

  /**
   * The macro parameter with the name of the author of the quote (see also
   * {@link #PARAM_RENDER_AUTHOR_AS_ANONYMOUS}).
   */
  protected static final String PARAM_AUTHOR = "author";

  /**
   * The name of the parameter to specify if the default author should be
   * rendered if no {@link #PARAM_AUTHOR author} is given.
   * <p>
   * A localized text is rendered with the key 'projectdoc.anonymous-author'.
   * </p>
   */
  private static final String PARAM_RENDER_AUTHOR_AS_ANONYMOUS = "render-anonymous";

  /**
   * The macro parameter with a link to a resource describing the author of the
   * quote.
   */
  protected static final String PARAM_AUTHOR_URI = "author-uri";

  /**
   * The name of the source of the quote.
   */
  protected static final String PARAM_SOURCE = "source";

  /**
   * The link to the source of the quote.
   *
   * @see #PARAM_AUTHOR_URI
   */
  protected static final String PARAM_SOURCE_URI = "source-uri";

  /**
   * The publication date of the source of the quote.
   */
  protected static final String PARAM_SOURCE_DATE = "source-date";

  //
  // Macro parameters END
  //

  // --- members ----------------------------------------------------------

  private final BootstrapManager bootstrapManager;

  /**
   * Resolves author documents in the search spaces when no author URI is given.
   */
  private final DocumentFetcher fetcher;

  // --- construction -----------------------------------------------------

  /**
   * Default constructor to be constructed by the application context.
   *
   * @param core the core macro services.
   * @param user the user accessing this macro.
   * @param bootstrapManager the bootstrap manager of this application.
   * @param searchManager the search manager to look up documents describing
   *          the author of the quote.
   * @param predefinedSearchBuilder the search builder with additional query
   *          parts.
   */
  public QuoteMacroExternal(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder) {
    super(core, user);

    this.bootstrapManager = bootstrapManager;

    final PropertiesDocumentCreator creator = new PropertiesDocumentCreator(
        spaceAdminCenter, spaceManager, user, i18nService, pageManager,
        attachmentManager, xhtmlContentNoMetrics, storeService);
    // The creator is used only by the fetcher, so it is not kept as a field.
    this.fetcher = new DocumentFetcher(xhtmlContentNoMetrics, spaceAdminCenter,
        spaceManager, contentMarkerSupport, user, searchManager,
        predefinedSearchBuilder, pageManager, storeService, creator);
  }

  // --- business ---------------------------------------------------------

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException {
    // Invalid link schemes from LinkValidator surface as IllegalArgumentException. Such a failure
    // replaces the whole output with an error box.
    try {
      final StringBuilder buffer = renderBlockquoteStart(parameters, body,
          context);

      // If no reference is given, only the quote body is rendered, without a cite element.
      if (anyReferenceGiven(parameters)) {
        final Locale locale = user.fetchLocale();
        final I18NBean i18n = user.createI18n(locale);
        buffer.append("\n<cite>");

        final SpaceAdminConsole console = spaceAdminCenter
            .ensureConsoleFor(context);
        final boolean authorRendered = renderAuthor(context, i18n, parameters,
            console, buffer);
        renderSource(locale, parameters, console, buffer, authorRendered);

        buffer.append("</cite>\n");
      }

      buffer.append("</blockquote>");

      return buffer.toString();
    } catch (final IllegalArgumentException e) {
      final I18NBean i18n = user.createI18n();
      final String title = i18n
          .getText("projectdoc.macros.generic.error.failedToRender.title");
      final String message = i18n.getText("projectdoc.macros.generic.error.failedToRender.content",
              new String[] {EncodingUtils.htmlEncode(e.getMessage())});
      return MessageRenderer.renderErrorMessageBox(title, message);
    }
  }

  /**
   * When anonymous rendering is on (the default), the citation is always rendered because an
   * author text will exist.
   */
  private boolean anyReferenceGiven(final Map<String, String> parameters) {
    final boolean renderAnonymous = getParameterAsBoolean(parameters,
        PARAM_RENDER_AUTHOR_AS_ANONYMOUS, "true");
    if (renderAnonymous) {
      return true;
    }

    final String source = parameters.get(PARAM_SOURCE);
    final String date = parameters.get(PARAM_SOURCE_DATE);
    final String author = parameters.get(PARAM_AUTHOR);

    return StringUtils.isNotBlank(author) || StringUtils.isNotBlank(source)
        || StringUtils.isNotBlank(date);
  }

  private boolean renderAuthor(final ConversionContext context,
      final I18NBean i18n, final Map<String, String> parameters,
      final SpaceAdminConsole console, final StringBuilder buffer) {
    final String author = calcAuthor(context, i18n, parameters);
    final String authorUri = calcAuthorUri(context, i18n, parameters, console,
        author);

    // A URI found by the author lookup is linked even when the author name is blank, which yields
    // an empty link text.
    if (StringUtils.isNotBlank(authorUri)) {
      buffer.append("<a href='").append(EncodingUtils.encodeHtmlAttributeValue(authorUri)).append("'>")
          .append(EncodingUtils.htmlEncode(author)).append("</a>");
      return true;
    } else if (StringUtils.isNotBlank(author)) {
      buffer.append(EncodingUtils.htmlEncode(author));
      return true;
    }
    return false;
  }

  private String calcAuthorUri(final ConversionContext context,
      final I18NBean i18n, final Map<String, String> parameters,
      final SpaceAdminConsole console, final String author) {
    final String uri = parameters.get(PARAM_AUTHOR_URI);
    if (StringUtils.isNotBlank(uri)) {
      // Only the scheme of an explicit URI is validated; the URI is otherwise taken as given.
      LinkValidator.checkValidScheme(uri);
      return uri;
    }

    final List<String> spaceKeys = console.calcSearchSpaces().getSpaceKeys();
    final SpaceKeysSpecification spaceKeysSpec = SpaceKeysSpecification
        .fromValidatedSpaceKeys(spaceKeys);
    // Without an explicit URI, a search runs for the author name, which may be null when anonymous
    // rendering is off.
    final Query query = createQuery(i18n, spaceKeysSpec, author);

    try {
      final List<PropertiesDocument> list = fetcher.run(context, query);
      // The author is linked only when the search is unambiguous. Zero or several hits give no
      // link.
      if (list.size() != 1) {
        return null;
      }
      final PropertiesDocument document = list.get(0);
      return bootstrapManager.getWebAppContextPath() + document.getUrlPath();
    } catch (final MacroExecutionException e) {
      LOG.warn("Cannot calculate author URI for '" + author + "'.", e);
      return null;
    }
  }

  private String calcAuthor(final ConversionContext context,
      final I18NBean i18n, final Map<String, String> parameters) {
    String author = parameters.get(PARAM_AUTHOR);
    final boolean renderAnonymous = getParameterAsBoolean(parameters,
        PARAM_RENDER_AUTHOR_AS_ANONYMOUS, "true");
    // A blank author is replaced only when anonymous rendering is on. Otherwise the raw value is
    // kept, possibly blank or null.
    if (renderAnonymous && StringUtils.isBlank(author)) {
      author = i18n.getText("projectdoc.anonymous-author");
    } else {
      // The result of provideAutor is discarded, so the author stays the raw parameter value.
      provideAutor(context, author);
    }
    return author;
  }

  private void renderSource(final Locale locale,
      final Map<String, String> parameters, final SpaceAdminConsole console,
      final StringBuilder buffer, final boolean authorRendered) {
    final String source = parameters.get(PARAM_SOURCE);
    if (StringUtils.isNotBlank(source)) {
      final String sourceUri = parameters.get(PARAM_SOURCE_URI);

      // The separator is added only when there is a source, so an author without a source gets no
      // trailing ". ".
      if (authorRendered) {
        buffer.append(". ");
      }

      if (StringUtils.isNotBlank(sourceUri)) {
        LinkValidator.checkValidScheme(sourceUri);
        buffer.append("<a href='").append(EncodingUtils.encodeHtmlAttributeValue(sourceUri)).append("'>")
            .append(EncodingUtils.htmlEncode(source)).append("</a>");
      } else {
        buffer.append(EncodingUtils.htmlEncode(source));
      }
    }

    // The page location is appended even when no source was rendered. In that case it follows the
    // author directly.
    final String page = QuoteHelper.calcPageLocation(parameters, console,
        "source-page-location");
    if (StringUtils.isNotBlank(page)) {
      buffer.append(", ").append(EncodingUtils.htmlEncode(page));
    }

    final String sourceDate = calcPublicationDate(parameters);
    if (StringUtils.isNotBlank(sourceDate)) {
      // The period before the date depends only on the author, not on the source. The date text is
      // passed through renderDate and is not encoded here.
      if (authorRendered) {
        buffer.append('.');
      }
      buffer.append(' ');
      final boolean renderDateWithBrackets = console
          .getPropertyAsBoolean(SpaceProperties.RENDER_DATE_WITH_BRACKETS, true);
      if (renderDateWithBrackets) {
        buffer.append('(');
      }
      renderDate(locale, buffer, sourceDate);
      if (renderDateWithBrackets) {
        buffer.append(')');
      }
    }
  }

  private String calcPublicationDate(final Map<String, String> parameters) {
    return parameters.get(PARAM_SOURCE_DATE);
  }
}
