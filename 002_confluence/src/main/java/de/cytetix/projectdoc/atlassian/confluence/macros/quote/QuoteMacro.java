/*
 * Renders a blockquote whose citation is built from the properties of a referenced document: the
 * author, a linked source label with an optional page location, and a publication date.
 * licensedExecute opens the blockquote through the inherited helper and reads a QueryConfig from
 * the macro parameters and the space console. It then resolves the quoted document through
 * QuoteHelper, checks view permission and appends author, source and date, in that order, inside a
 * cite element. One PropertiesDocumentCreator, built in the constructor, is passed to every
 * property rendering call, so all values resolve the same way. The separators between the parts
 * depend on which parts are enabled.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.quote;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.QuoteDoctype;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * A macro to render a quote with a citation that references a quoted document.
 * <p>
 * The citation may contain the author, a link to the source and the source
 * date. For a {@link QuoteDoctype quote document} the reference and the date
 * of the quote are rendered, for other documents their name and publication
 * date.
 * </p>
 * <h3>Example</h3>
 *
 * <pre>
 * {projectdoc-quote:source-wiki-page=QUOTE:This quote reference}
 * Good Software Is Like A Good Car
 * {projectdoc-quote}
 * </pre>
 */
public class QuoteMacro extends AbstractQuoteMacro {
  // --- constants --------------------------------------------------------

  /**
   * The id of the macro to be used in Confluence wiki markup.
   */
  public static final String MACRO_NAME = "projectdoc-quote";

  /**
   * The name of the parameter that references the quoted document.
   */
  private static final String PARAM_SOURCE_WIKI_PAGE = "source-wiki-page";

  /**
   * Boolean toggle for the author part of the citation; QueryConfig defaults it to true.
   */
  private static final String PARAM_RENDER_AUTHOR = "author";

  /**
   * Boolean toggle for the linked source label; QueryConfig defaults it to true.
   */
  private static final String PARAM_RENDER_SOURCE = "source";

  /**
   * Boolean toggle for the date part; QueryConfig defaults it to true.
   */
  private static final String PARAM_RENDER_SOURCE_DATE = "source-date";

  /**
   * The name of the parameter to normalize the author name.
   */
  private static final String PARAM_NORMALIZE_AUTHOR = "normalize-author";

  //
  // Macro parameters END
  //

  // --- members ----------------------------------------------------------

  private final BootstrapManager bootstrapManager;

  /**
   * Created once per macro instance and shared by QuoteHelper and every renderAndSet call in this
   * class.
   */
  private final PropertiesDocumentCreator creator;

  // --- construction -----------------------------------------------------

  public QuoteMacro(final CoreMacroServices core, final ProjectdocUser user,
      final BootstrapManager bootstrapManager) {
    super(core, user);
    this.bootstrapManager = bootstrapManager;

    // Uses the services inherited from the superclass, which are available once super(core, user)
    // has run.
    this.creator = new PropertiesDocumentCreator(spaceAdminCenter, spaceManager,
        user, i18nService, pageManager, attachmentManager,
        xhtmlContentNoMetrics, storeService);
  }

  // --- business ---------------------------------------------------------

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException {
    // The buffer already holds the opening blockquote with the body; each path except the
    // permission branch closes it at the end.
    final StringBuilder buffer = renderBlockquoteStart(parameters, body,
        context);

    final SpaceAdminConsole console = spaceAdminCenter
        .ensureConsoleFor(context);
    final QuoteHelper helper = new QuoteHelper(context, creator);
    final QueryConfig config = new QueryConfig(parameters, console);
    // With author, source and date all disabled, no document is looked up and the quote is
    // rendered without a cite element.
    if (config.renderAny()) {
      final Locale locale = user.fetchLocale();
      final I18NBean i18n = user.createI18n(locale);
      final String wikiPage = parameters.get(PARAM_SOURCE_WIKI_PAGE);
      // A null result skips the citation entirely, leaving just the quoted body.
      final PropertiesDocument quotedDocument = helper.calcQuotedDocument(
          wikiPage, context, i18n);
      if (quotedDocument != null) {
        // The check is skipped while rendering for the Lucene index or in an administration
        // context; otherwise a user without view rights gets only the no-permission fragment and
        // the buffered quote is discarded.
        if ((!TransclusionMode.isLuceneRuntimeContext(context))
            && (!AdministrationMode.isAdministrationContext(context))
            && (!user.hasPermissionsToView(quotedDocument))) {
          return MacroUtils.noPermissionHtmlFragment();
        }

        buffer.append("\n<cite>");
        // The returned flag tells renderSource whether a separator must precede the source label.
        final boolean somethingRendered = renderAuthor(i18n, context, config,
            buffer, quotedDocument);
        renderSource(locale, i18n, config, context, buffer, quotedDocument,
            somethingRendered);
        buffer.append("</cite>");
      }
    }

    buffer.append("\n</blockquote>");

    return buffer.toString();
  }

  // --- internal helper --------------------------------------------------

  private boolean renderAuthor(final I18NBean i18n,
      final ConversionContext context, final QueryConfig config,
      final StringBuilder buffer, final PropertiesDocument document) {
    // Returning false with nothing appended lets renderSource omit the leading separator.
    if (config.renderAuthor) {
      final String author = calcAuthor(i18n, context, config, document);

      buffer.append(author);

      return true;
    }

    return false;
  }

  private String calcAuthor(final I18NBean i18n,
      final ConversionContext context, final QueryConfig config,
      final PropertiesDocument document) {
    // The fallback chain is authors, then publisher, then the localized anonymous text, so the
    // result is never null; a document with no authors value but a publisher value cites the
    // publisher.
    String author = provideAuthor(i18n, context, config, document,
        "projectdoc.doctype.resource.authors");
    if (null == author) {
      author = provideAuthor(i18n, context, config, document,
          "projectdoc.doctype.resource.publisher");
      if (null == author) {
        author = i18n.getText("projectdoc.anonymous-author");
      }
    }

    return author;
  }

  private String provideAuthor(final I18NBean i18n,
      final ConversionContext context, final QueryConfig config,
      final PropertiesDocument document, final String propertyNameKey) {
    final String propertyName = i18n.getText(propertyNameKey);
    // If the named property is missing, both the authors and the publisher lookups retry with the
    // quote doctype's authors property.
    DocumentProperty property = document.getProperty(propertyName);
    if (property == null) {
      final String altPropertyName = i18n
          .getText("projectdoc.doctype.quote.authors");
      property = document.getProperty(altPropertyName);
    }

    if (property != null) {
      // The property is rendered in context first; a blank rendered value counts as absent, so the
      // caller moves on to its next fallback.
      final String value = property.renderAndSet(context, creator);
      if (StringUtils.isNotBlank(value)) {
        // The inherited lookup runs on every non-blank value, but its result is used only when
        // normalization is on; if it yields null, normalizedAuthor(value) is used instead, and
        // with normalization off the rendered value is returned unchanged.
        final String normalizedAuthorName = provideAutor(context, value);
        return config.normalizeAuthor
            ? (normalizedAuthorName != null
            ? normalizedAuthorName
            : normalizedAuthor(value))
            : value;
      }
    }

    return null;
  }

  private void renderSource(final Locale locale, final I18NBean i18n,
      final QueryConfig config, final ConversionContext context,
      final StringBuilder buffer, final PropertiesDocument document,
      final boolean somethingRendered) {
    // The URL is computed even when the label turns out to be null, in which case it is not used.
    if (config.renderSource) {
      final String encodedLabel = calcDocumentLabel(i18n, context, document);
      final String url = calcUrl(i18n, context, document);

      // A ". " separator is written only when the author was rendered and there is a label to
      // follow it.
      if (somethingRendered && config.renderAuthor && encodedLabel != null) {
        buffer.append(". ");
      }
      if (encodedLabel != null) {
        buffer.append("<a href='").append(EncodingUtils.encodeHtmlAttributeValue(url)).append("'>")
            .append(encodedLabel).append("</a>");

        // The page location is appended only after a label link; without a label it is dropped.
        final String page = config.getPageLocation();
        if (StringUtils.isNotBlank(page)) {
          buffer.append(", ").append(EncodingUtils.htmlEncode(page));
        }
      }
    }

    // The date part is independent of renderSource, so a date can appear without a source label.
    if (config.renderDate) {
      final DocumentProperty renderedSourceDate = calcPublicationDate(i18n,
          context, document);
      if (!DocumentProperty.isBlankRendered(renderedSourceDate)) {
        // The period comes from the config flags, not from what was actually written; with author
        // and date enabled the result is "Author. (date)".
        if (config.renderSource || config.renderAuthor) {
          buffer.append(".");
        }
        buffer.append(' ');
        if (config.renderDateWithBrackets) {
          buffer.append('(');
        }
        renderDate(locale, buffer, renderedSourceDate);
        if (config.renderDateWithBrackets) {
          buffer.append(')');
        }
      }
    }
  }

  /**
   * For a quote document with a non-blank external reference, that reference is the link;
   * otherwise the link points to the document page.
   */
  private String calcUrl(final I18NBean i18n,
      final ConversionContext context, final PropertiesDocument document) {
    final String doctypePropertyName = i18n
        .getText("projectdoc.doctype.common.doctype");
    final DocumentProperty doctypeProperty = document
        .getProperty(doctypePropertyName);
    if (doctypeProperty != null) {
      final String doctype = doctypeProperty.getValue()
          .getNormalizedOriginalValue();
      // The doctype is matched on its normalized original value.
      if (QuoteDoctype.INSTANCE.isNamed(doctype)) {
        final String refPropertyName = i18n
            .getText("projectdoc.doctype.quote.external-ref");
        final DocumentProperty ref = document.getProperty(refPropertyName);
        if (ref != null) {
          // The property is rendered before its value is read, so the check below sees the
          // rendered content.
          ref.renderAndSet(context, creator);
          final String refValue = ref.getValue()
              .getNormalizedOriginalValue();
          if (StringUtils.isNotBlank(refValue)) {
            return refValue;
          }
        }
      }
    }

    // Example: the context path "/wiki" plus the url path "/display/X/Page" gives
    // "/wiki/display/X/Page".
    return bootstrapManager.getWebAppContextPath() + document.getUrlPath();
  }

  @Nullable
  private DocumentProperty calcPublicationDate(final I18NBean i18n,
      final ConversionContext context, final PropertiesDocument document) {
    String propertyName;
    // Quote documents use the common date property and other documents use the publication date;
    // both fall back to the common date below, which for quote documents repeats the same lookup.
    if (document.isOfType(i18n, QuoteDoctype.INSTANCE.getId())) {
      propertyName = i18n.getText("projectdoc.doctype.common.date");
    } else {
      propertyName = i18n
          .getText("projectdoc.doctype.resource.publicationDate");
    }
    DocumentProperty property = document.getProperty(propertyName);
    if (property == null) {
      final String propertyDateName = i18n.getText("projectdoc.doctype.common.date");
      property = document.getProperty(propertyDateName);
    }
    if (property != null) {
      // A null property is returned unrendered; the caller tests it with
      // DocumentProperty.isBlankRendered.
      property.renderAndSet(context, creator);
    }

    return property;
  }

  /**
   * Quote documents are labelled by their reference property and other documents by their name. A
   * rendered property value is used as it is, a missing name falls back to the HTML-encoded
   * display title, and a missing reference on a quote returns null, which suppresses the link.
   */
  private String calcDocumentLabel(final I18NBean i18n,
      final ConversionContext context, final PropertiesDocument document) {
    final boolean isQuote = document.isOfType(i18n,
        QuoteDoctype.INSTANCE.getId());
    String propertyName;
    if (isQuote) {
      propertyName = i18n.getText("projectdoc.doctype.common.reference");
    } else {
      propertyName = i18n.getText("projectdoc.doctype.common.name");
    }
    final DocumentProperty property = document.getProperty(propertyName);
    final String title;
    if (property != null) {
      title = property.renderAndSet(context, creator);
    } else if (!isQuote) {
      title = EncodingUtils.htmlEncode(document.getDisplayTitle());
    } else {
      title = null;
    }
    return title;
  }

  // --- Query configurations ---------------------------------------------

  /**
   * Configuration as parsed from the macro parameters and space properties.
   */
  private static final class QueryConfig {
    private final boolean renderAuthor;

    private final boolean normalizeAuthor;

    private final boolean renderSource;

    private final boolean renderDate;

    private final boolean renderDateWithBrackets;

    private final String pageLocation;

    // --- construction ---------------------------------------------------

    private QueryConfig(final Map<String, String> parameters,
        final SpaceAdminConsole console) {
      // The author, source and date default to on and normalization to off unless the parameters
      // say otherwise; the bracket setting comes from the space property and defaults to true.
      renderAuthor = getParameterAsBoolean(parameters, PARAM_RENDER_AUTHOR, "true");
      normalizeAuthor = getParameterAsBoolean(parameters, PARAM_NORMALIZE_AUTHOR, "false");
      renderSource = getParameterAsBoolean(parameters, PARAM_RENDER_SOURCE, "true");
      renderDate = getParameterAsBoolean(parameters, PARAM_RENDER_SOURCE_DATE, "true");
      renderDateWithBrackets = console
          .getPropertyAsBoolean(SpaceProperties.RENDER_DATE_WITH_BRACKETS, true);

      // The page location is taken from the "source-page-location" parameter together with the
      // space console settings through QuoteHelper.
      pageLocation = QuoteHelper.calcPageLocation(parameters, console,
          "source-page-location");
    }

    // --- business -------------------------------------------------------

    private boolean renderAny() {
      return renderAuthor || renderSource || renderDate;
    }

    // --- get&set --------------------------------------------------------

    /**
     * Returns the page location of the source.
     *
     * @return the page location of the source.
     */
    private String getPageLocation() {
      return pageLocation;
    }
  }
}
