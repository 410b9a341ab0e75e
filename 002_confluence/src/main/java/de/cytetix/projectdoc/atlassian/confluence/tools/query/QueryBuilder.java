/*
 * Turns query macro parameters into a Query. Select, where and sort strings come from a
 * QueryMacroParameterResolver when a space admin center is set, otherwise straight from the
 * parameter map; doctypes, hit limit and the child and self restrictions always come from the map.
 * The where string is assembled from an optional direct-ancestor restriction, the user's where
 * text and an optional self exclusion, then run through a PlaceholderReplacer, given a
 * ParentExpander and the referring document's properties, to become the WhereConstraint. Static
 * helpers also supply the default sort string and the markup shown when a query has no hits.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentEntitySimulacrum;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ParentExpander;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionCallParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.StringFunctionCallParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplateParseException;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.PlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.PlaceholderReplacerContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.result.ShortNameExpander;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.result.ShortReferenceMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches all query relevant parameters from the query macro parameters.
 */
public class QueryBuilder
{
  // ******************************** Constants *******************************

  private static final Logger LOG =
      LoggerFactory.getLogger(QueryBuilder.class);

  /**
   * Conversion context property; the value "true" makes expandWhereString expand placeholders even
   * when no entity is being rendered.
   */
  public static final String FORCE_WHERE_EXPAND = "forceExpand";

  public static final String PARAM_SPACE_KEY = "space-key";

  public static final String PARAM_SPACE_KEYS = "space-keys";

  public static final String PARAM_DOCTYPE = "doctype";

  public static final String PARAM_WHERE = "where";

  public static final String PARAM_MAX_HIT_COUNT = "max-hit-count";

  public static final String PARAM_RESTRICT_TO_IMMEDIATE_CHILDREN =
      "restrict-to-immediate-children";

  public static final String PARAM_EXCLUDE_SELF = "exclude-self";

  public static final String PARAM_SORT_BY = "sort-by";

  public static final String PARAM_NO_HITS_AS_BLANK =
      "render-no-hits-as-blank";

  public static final String PARAM_NO_HITS_AS_BLANK_TEXT =
      "render-no-hits-as-blank-text";

  public static final String PARAM_RENDER_MODE = "render-mode";

  // ********************************* Fields *********************************

  @Nullable
  private final SpaceAdminCenter spaceAdminCenter;

  private final ProjectdocUser user;

  private final PropertiesDocumentCreator creator;

  /**
   * Passed to each ParentExpander built by expand.
   */
  private final DocumentFetcher fetcher;

  private final ProjectdocDoctypeService doctypeService;

  /**
   * Passed into each TemplatePropertiesAdapter built by expand.
   */
  private final SelectedPropertyPath.PathContext pathContext;

  /**
   * Parses function calls during placeholder expansion; the five-argument deprecated constructor
   * uses StringFunctionCallParser.create().
   */
  private final FunctionCallParser functionCallParser;

  /**
   * True lifts the max hit count: the query keeps every hit.
   */
  private boolean unlimited;

  // ****************************** Initializer *******************************

  @Deprecated
  public QueryBuilder(final SelectedPropertyPath.PathContext pathContext,
      final ProjectdocUser user,
      final PropertiesDocumentCreator creator, final DocumentFetcher fetcher,
      final ProjectdocDoctypeService doctypeService,
      final FunctionCallParser functionCallParser)
  {
    // Without a space admin center, select, where and sort-by are read straight from the parameter
    // map and expand gives the properties adapter no console.
    this(null, pathContext, user, creator, fetcher, doctypeService,
        functionCallParser);
  }

  @Deprecated
  public QueryBuilder(final SelectedPropertyPath.PathContext pathContext,
      final ProjectdocUser user,
      final PropertiesDocumentCreator creator, final DocumentFetcher fetcher,
      final ProjectdocDoctypeService doctypeService)
  {
    this(null, pathContext, user, creator, fetcher, doctypeService,
        StringFunctionCallParser.create());
  }

  public QueryBuilder(@Nullable final SpaceAdminCenter spaceAdminCenter,
      final SelectedPropertyPath.PathContext pathContext,
      final ProjectdocUser user,
      final PropertiesDocumentCreator creator, final DocumentFetcher fetcher,
      final ProjectdocDoctypeService doctypeService,
      final FunctionCallParser functionCallParser)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.pathContext = pathContext;
    this.user = user;
    this.creator = creator;
    this.fetcher = fetcher;
    this.doctypeService = doctypeService;
    this.functionCallParser = functionCallParser;
  }

  /**
   * With the flag set, the max hit count is not applied: queries keep every
   * hit and callers bound the result themselves.
   */
  public QueryBuilder(@Nullable final SpaceAdminCenter spaceAdminCenter,
      final SelectedPropertyPath.PathContext pathContext,
      final ProjectdocUser user,
      final PropertiesDocumentCreator creator, final DocumentFetcher fetcher,
      final ProjectdocDoctypeService doctypeService,
      final FunctionCallParser functionCallParser, final boolean unlimited)
  {
    this(spaceAdminCenter, pathContext, user, creator, fetcher, doctypeService,
        functionCallParser);
    this.unlimited = unlimited;
  }

  // ******************************** Methods *********************************

  public Query createQuery(final I18NBean i18n,
      final Map<String, String> parameters,
      final ConversionContext conversionContext,
      final SpaceKeysSpecification spaceKeysSpec)
      throws TemplateParseException, PropertyPathRecursionException
  {
    // Passes createDefaults true, so SelectOnlyQueryBuilder.calcSelectString may supply a default
    // selection.
    return createQuery(i18n, parameters, conversionContext, spaceKeysSpec,
        true);
  }

  public Query createNoDefaultSelectQuery(final I18NBean i18n,
      final Map<String, String> parameters,
      final ConversionContext conversionContext,
      final SpaceKeysSpecification spaceKeysSpec)
      throws TemplateParseException, PropertyPathRecursionException
  {
    // Same as createQuery except that calcSelectString gets createDefaults false; the sort-by
    // default still applies.
    return createQuery(i18n, parameters, conversionContext, spaceKeysSpec,
        false);
  }

  private Query createQuery(final I18NBean i18n,
      final Map<String, String> parameters,
      final ConversionContext conversionContext,
      final SpaceKeysSpecification spaceKeysSpec, final boolean createDefaults)
      throws TemplateParseException, PropertyPathRecursionException
  {
    // Doctypes are always read from the raw parameters, even when the resolver handles select,
    // where and sort-by.
    final String doctypesString =
        MacroUtils.getParameter(parameters, PARAM_DOCTYPE, null);

    final String selectString;
    final String whereStringOrig;
    final String sortByString;
    if (spaceAdminCenter != null)
    {
      // The console is ensured for this conversion context before the resolver reads select, where
      // and sort-by through it.
      final SpaceAdminConsole console = spaceAdminCenter
          .ensureConsoleFor(conversionContext);
      final QueryMacroParameterResolver resolver =
          new QueryMacroParameterResolver(console, parameters);

      selectString =
          SelectOnlyQueryBuilder.calcSelectString(i18n,
              resolver.resolveParameter("select"),
              createDefaults);
      whereStringOrig = resolver.resolveParameter(PARAM_WHERE);
      sortByString =
          calcSortByString(i18n, resolver.resolveParameter(PARAM_SORT_BY));
    }
    else
    {
      selectString = SelectOnlyQueryBuilder.calcSelectString(i18n, parameters,
          createDefaults);
      whereStringOrig = MacroUtils.getParameter(parameters, PARAM_WHERE, null);
      sortByString = calcSortByString(i18n, parameters);
    }

    // With unlimited set, max-hit-count is ignored; otherwise a missing value also means
    // Integer.MAX_VALUE.
    final int maxHitCount = unlimited ? Integer.MAX_VALUE
        : MacroUtils.getParameterAsInteger(parameters, PARAM_MAX_HIT_COUNT,
            Integer.MAX_VALUE);

    final boolean restrictToImmediateChildren =
        MacroUtils.getParameterAsBoolean(parameters,
            PARAM_RESTRICT_TO_IMMEDIATE_CHILDREN, "false");

    final ContentEntityObject entity = conversionContext.getEntity();

    final StringBuilder whereString = new StringBuilder(128);
    // The child restriction applies only to pages, drafts, simulacra and blog posts; other
    // entities, or none, add no ancestor clause. For entity id 7 the clause is DirectAncestorId:7.
    if (restrictToImmediateChildren
        && (entity instanceof Page || entity instanceof Draft
            || entity instanceof ContentEntitySimulacrum || entity instanceof BlogPost))
    {
      whereString.append("DirectAncestorId").append(':')
          .append(entity.getIdAsString());
    }

    // The user's where text is parenthesized so its own OR terms stay grouped, e.g.
    // DirectAncestorId:7 AND (a OR b).
    if (!StringUtils.isBlank(whereStringOrig))
    {
      if (whereString.length() > 0)
      {
        whereString.append(" AND ");
      }
      whereString.append('(').append(whereStringOrig).append(')');
    }

    // Self exclusion needs an entity and is on unless exclude-self is false.
    if (entity != null)
    {
      final boolean excludeSelf =
          MacroUtils
              .getParameterAsBoolean(parameters, PARAM_EXCLUDE_SELF, "true");
      if (excludeSelf)
      {
        final String pageIdName =
            Utils.normalizePropertyName(i18n
                .getText("projectdoc.doctype.common.pageId"));
        // A where string holding only the negated self clause would have no positive term, so a
        // match-any clause on the page id property goes first: with property P and self id 42 the
        // result is +P:[* TO *] AND -P:42.
        if (StringUtils.isBlank(whereString))
        {
          whereString.append('+').append(pageIdName).append(":[* TO *]");
        }

        final long selfId = entity.getId();
        // With earlier clauses the exclusion is simply ANDed on, e.g. DirectAncestorId:7 AND
        // -P:42.
        whereString.append(" AND -").append(pageIdName).append(':')
            .append(selfId);
      }
    }

    final List<QueryResultHandler> queryResultHandlers =
        createQueryHandlers(parameters, conversionContext, i18n);

    final String doctypeName =
        i18n.getText("projectdoc.doctype.common.doctype");
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    final Query.Translations translations =
        new Query.Translations(doctypeName, nameName);
    // A missing doctype parameter gives an empty array; otherwise the trimmed string is split with
    // Utils.SPLIT_PATTERN. The array feeds placeholder expansion, while Query receives the raw
    // doctypes string.
    final String[] doctypes =
        doctypesString == null
            ? new String[0]
            : Utils.SPLIT_PATTERN.split(Utils.trim(doctypesString));
    final WhereConstraint where =
        expandWhereString(conversionContext, doctypes, whereString.toString(),
            translations, spaceKeysSpec);

    // Query itself parses sortByString into criteria and builds the Select from selectString.
    final Query query =
        new Query(user, translations, spaceKeysSpec, doctypesString,
            selectString, where, sortByString, maxHitCount, queryResultHandlers);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Query: " + query);
    }

    return query;
  }

  private List<QueryResultHandler> createQueryHandlers(
      final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n)
  {
    final List<QueryResultHandler> handlers =
        new ArrayList<QueryResultHandler>();

    final ShortReferenceMode shortReferenceMode =
        ShortReferenceMode.fromString(parameters);
    // Only a short reference mode other than NONE adds a ShortNameExpander; otherwise the handler
    // list is empty.
    if (shortReferenceMode != ShortReferenceMode.NONE)
    {
      final QueryResultHandler handler = new ShortNameExpander(conversionContext, creator, i18n, shortReferenceMode);
      handlers.add(handler);
    }

    return handlers;
  }

  public static String calcSortByString(final I18NBean i18n,
      final Map<String, String> parameters)
  {
    final String original =
        MacroUtils.getParameter(parameters, QueryBuilder.PARAM_SORT_BY, null);
    return calcSortByString(i18n, original);
  }

  public static String calcSortByString(final I18NBean i18n,
      final String original)
  {
    // Only a missing sort-by falls back to the translated sort key and name joined by ", "; a
    // blank value is returned unchanged.
    if (original == null)
    {
      final String sortKey = i18n.getText("projectdoc.doctype.common.sortKey");
      final String name = i18n.getText("projectdoc.doctype.common.name");
      return sortKey + ", " + name;
    }

    return original;
  }

  public WhereConstraint expandWhereString(
      final ConversionContext conversionContext, final String[] doctypes,
      final String whereString, final Query.Translations translations,
      final SpaceKeysSpecification spaceKeySpec)
      throws TemplateParseException, PropertyPathRecursionException
  {
    final ContentEntityObject entity = conversionContext.getEntity();
    // Without an entity there is no referring document: placeholders are expanded with a null
    // document only when FORCE_WHERE_EXPAND is "true", otherwise the where string becomes the
    // constraint unexpanded.
    if (entity == null)
    {
      if ("true".equals(conversionContext.getProperty(FORCE_WHERE_EXPAND)))
      {
        final PropertiesDocument document = null;
        return expand(conversionContext, doctypes, whereString, translations,
            spaceKeySpec, document);
      }
      else
      {
        return WhereConstraint.createForQuery(whereString);
      }
    }

    // The document for the rendered entity is handed to expand as the source for the properties
    // adapter.
    final PropertiesDocument referringDocument =
        creator.fetchDocument(conversionContext);
    return expand(conversionContext, doctypes, whereString, translations,
        spaceKeySpec, referringDocument);
  }

  private WhereConstraint expand(final ConversionContext conversionContext,
      final String[] doctypes, final String whereString,
      final Query.Translations tranlations,
      final SpaceKeysSpecification spaceKeySpec,
      final PropertiesDocument document) throws TemplateParseException,
      PropertyPathRecursionException
  {
    // A fresh ParentExpander, placeholder context and replacer are built on every call; execute
    // turns the expanded where string into the WhereConstraint.
    final ParentExpander parentExpander =
        new ParentExpander(user, fetcher, doctypeService, tranlations,
            spaceKeySpec);
    // With a document, expansion runs in a no-tracking context derived from it; with none, the
    // caller's context is used unchanged.
    final ConversionContext expanderContext =
        createExpanderContext(conversionContext, document);

    // The console is optional; without a space admin center the adapter is given null.
    final SpaceAdminConsole console;
    if (spaceAdminCenter != null)
    {
      console = spaceAdminCenter.ensureConsoleFor(conversionContext);
    }
    else
    {
      console = null;
    }

    final PlaceholderReplacerContext context =
        new PlaceholderReplacerContext(parentExpander, functionCallParser,
            doctypes);
    final PlaceholderReplacer replacer =
        new PlaceholderReplacer(context, true, expanderContext, creator,
            new TemplatePropertiesAdapter(console, pathContext,
                expanderContext, document));
    return replacer.execute(whereString);
  }

  private static ConversionContext createExpanderContext(
      final ConversionContext conversionContext,
      final PropertiesDocument document)
  {
    if (document != null)
    {
      return document.createNoTrackingContext(conversionContext);
    }
    return conversionContext;
  }

  public static String renderNotHits(final I18NBean i18n,
      final Map<String, String> parameters)
  {
    final boolean renderNoHitsAsBlank =
        MacroUtils.getParameterAsBoolean(parameters, PARAM_NO_HITS_AS_BLANK,
            "false");
    final String id = parameters.get("render-id");
    // With render-no-hits-as-blank true the result is an empty div carrying the id, or an empty
    // string without an id; otherwise it is an italic paragraph, e.g. id x gives <p
    // id="x"><i>text</i></p>. The id is attribute-encoded in both cases.
    return renderNoHitsAsBlank ? StringUtils.isNotBlank(id) ? "<div id=\""
        + EncodingUtils.encodeHtmlAttributeValue(id) + "\"></div>" : ""
        : "<p"
            + (StringUtils.isNotBlank(id) ? " id=\""
                + EncodingUtils.encodeHtmlAttributeValue(id) + '"' : "")
            + "><i>" + getNoHitsText(i18n, parameters) + "</i></p>";
  }

  private static String getNoHitsText(final I18NBean i18n,
      final Map<String, String> parameters)
  {
    final String alternativeText =
        MacroUtils.getParameter(parameters, PARAM_NO_HITS_AS_BLANK_TEXT, null);
    // A non-blank alternative text is HTML-encoded before use; otherwise the translated default
    // no-hits message is returned.
    if (StringUtils.isNotBlank(alternativeText))
    {
      return EncodingUtils.htmlEncode(alternativeText);
    }

    return i18n.getText("projectdoc.query.noHits");
  }
}
