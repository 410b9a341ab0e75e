/*
 * Answers autocomplete term queries with lists of names from projectdoc documents. execute
 * validates the TermQuery, then resolves an existing page the user may view, or the context of a
 * page being created, and passes a space console and conversion context to fetchNames. fetchNames
 * builds a Query from the translated property name, space specification and expanded where
 * constraint, and lets the query type compute the names; a list below maxHits is then filtered,
 * deduplicated and sorted. The creator, fetcher and content handler are shared across calls, while
 * helpers needing the I18NBean are built per call.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.ProjectdocSpaces;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceClosureExpander;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.MetricsWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.DefaultFunctionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionCallParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionParserService;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplateParseException;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Constraints;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Select;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.util.CrudeStopWatchLogger;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutocompleteRequestHandler implements AutocompleteRequestService {
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(AutocompleteRequestHandler.class);

  private final ProjectdocUser user;
  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  private final LabelManager labelManager;
  private final SpaceAdminCenter spaceAdminCenter;
  /**
   * This service goes only to IdentifiedContextProvider; storeService, a separate parameter of the
   * same type, feeds the creator, fetcher and path context.
   */
  private final ProjectdocDocumentService projectdocDocumentService;
  private final FunctionCallParser functionCallParser;
  private final ProjectdocDocumentService storeService;
  private final XhtmlContentHandler contentHandler;
  private final ProjectdocDoctypeService doctypeService;
  private final PropertiesDocumentCreator creator;
  private final DocumentFetcher fetcher;

  public AutocompleteRequestHandler(final ProjectdocUser user,
      final I18nService i18nService, final UserManager userManager,
      final LoginUriProvider loginUriProvider,
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final LabelManager labelManager,
      final XhtmlContent xhtmlContent, final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDocumentService storeService,
      final ProjectdocDoctypeService doctypeService,
      final FunctionParserService functionParserService,
      final ProjectdocDocumentService projectdocDocumentService) {
    this.user = user;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.labelManager = labelManager;
    this.projectdocDocumentService = projectdocDocumentService;
    this.storeService = storeService;
    this.doctypeService = doctypeService;

    // The content handler must exist before creator and fetcher, which both take it, and fetcher
    // also takes creator, so this construction order is required.
    this.contentHandler = new MetricsWorkaround(xhtmlContent);

    // One parser with a default function context is shared by every QueryBuilder built in execute.
    this.functionCallParser =
        functionParserService.callParser(new DefaultFunctionContext());

    this.creator =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager, contentHandler,
            storeService);
    this.fetcher =
        new DocumentFetcher(contentHandler, spaceAdminCenter, spaceManager,
            contentMarkerSupport, user, searchManager, predefinedSearchBuilder,
            pageManager, storeService, creator);
  }

  // ********************************* Methods ********************************

  private void provideIdentifiedContext(final SpaceAdminConsole console,
      final I18NBean i18n, final TermQuery termQuery,
      @Nullable final Page page) {
    final String renderId = termQuery.getRenderId();
    final String renderClasses = termQuery.getRenderClasses();

    new IdentifiedContextProvider(spaceAdminCenter, fetcher,
        projectdocDocumentService)
            .provideIdentifiedContext(console, renderId, renderClasses, i18n,
                termQuery, page);
  }

  @Override
  public List<NameElement> execute(final I18NBean i18n,
      final TermQuery termQuery) throws IllegalArgumentException {
    // These helpers depend on the request's I18NBean, so they are created per call rather than
    // held in fields.
    final StatefulDocumentPropertyFetcher propertyFetcher =
        new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
            pageManager, contentHandler, i18n);

    final SelectedPropertyPath.PathContext pathContext =
        new SelectedPropertyPath.PathContext(storeService, propertyFetcher,
            creator, spaceAdminCenter, spaceManager, pageManager);

    final QueryBuilder queryBuilder =
        new QueryBuilder(spaceAdminCenter, pathContext, user, creator, fetcher,
            doctypeService, functionCallParser);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Term query: {}", termQuery);
    }

    // Invalid queries are rejected before any page lookup, and the caller receives
    // IllegalArgumentException.
    if (!termQuery.isValid()) {
      throw new IllegalArgumentException("Term not valid.");
    }

    final List<NameElement> valueRange;
    // An underspecified query yields an empty list without querying; otherwise isExistingPage
    // chooses between the existing-page path and the new-page path.
    if (!termQuery.isUnderspecified()) {
      if (termQuery.isExistingPage()) {
        valueRange = handleExistingPage(queryBuilder, i18n, termQuery);
        // A null result here means the page was not found or the user may not view it, and this is
        // reported as an exception rather than as an empty list.
        if (valueRange == null) {
          throw new IllegalArgumentException(
              "Existing page provides no names.");
        }
      } else {
        valueRange = handleNewPage(queryBuilder, i18n, termQuery);
        if (valueRange == null) {
          throw new IllegalArgumentException("New page provides no names.");
        }
      }
    } else {
      valueRange = new ArrayList<NameElement>(0);
    }

    return valueRange;
  }

  private List<NameElement> handleExistingPage(final QueryBuilder queryBuilder,
      final I18NBean i18n, final TermQuery termQuery) {
    // getAbstractPage also returns blog posts; only a Page is passed on as the starting page, so a
    // blog post runs with a null starting page.
    final AbstractPage pageOrBlogPost =
        pageManager.getAbstractPage(termQuery.getPageId());
    if (pageOrBlogPost == null || !user.hasPermissionsToView(pageOrBlogPost)) {
      return null;
    }

    final SpaceAdminConsole console =
        spaceAdminCenter.createConsoleFor(pageOrBlogPost.getSpaceKey());
    final ConversionContext conversionContext =
        new DefaultConversionContext(pageOrBlogPost.toPageContext());
    return fetchNames(queryBuilder, i18n, termQuery, console,
        conversionContext, pageOrBlogPost instanceof Page
            ? (Page) pageOrBlogPost
            : null);
  }

  private List<NameElement> handleNewPage(final QueryBuilder queryBuilder,
      final I18NBean i18n, final TermQuery termQuery) {
    // Without a parent page id the starting page is null.
    final Long parentPageId = termQuery.getParentPageId();
    final Page parentPage =
        parentPageId != null ? pageManager.getPage(parentPageId.longValue())
            : null;

    final String newSpaceKey = termQuery.getNewPageSpaceKey();
    final ConversionContext conversionContext =
        new DefaultConversionContext(new PageContext(newSpaceKey));
    // The forceExpand property is set only on this new-page context, not on the context built for
    // existing pages.
    conversionContext.setProperty("forceExpand", "true");

    // The existing-page path calls createConsoleFor with the page's space key, whereas here
    // ensureConsoleFor receives the conversion context together with the space key named by the
    // query.
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext, newSpaceKey);

    return fetchNames(queryBuilder, i18n, termQuery, console,
        conversionContext, parentPage);
  }

  private List<NameElement> fetchNames(final QueryBuilder queryBuilder,
      final I18NBean i18n, final TermQuery termQuery,
      final SpaceAdminConsole console,
      final ConversionContext conversionContext,
      @Nullable final Page startingPage) {
    // The stop-watch logger reports each stage at debug level; the identified context is provided
    // before translation and query construction start.
    final CrudeStopWatchLogger stopLogger =
        new CrudeStopWatchLogger("autocomplete", "ACFN",
            "Start with fetching names on query: " + termQuery + " ...");

    // TODO: Cache
    provideIdentifiedContext(console, i18n, termQuery, startingPage);

    final String userProvidedPropertyName = termQuery.getPropertyName();
    // The translation resolves the user-provided property name, and that resolved name is then
    // used as the select, in the where string and as the select's property.
    final TranslationBundle translation =
        TranslationFactory.create(i18n, userProvidedPropertyName);

    final SpaceKeysSpecification spaceKeySpec =
        createSpaceKeySpecification(termQuery, conversionContext, console);

    final String doctype = termQuery.getDoctype();
    final String propertyName = translation.getPropertyName();

    final String selectString = propertyName;
    final String whereString =
        termQuery.createWhereString(console, propertyName);

    final Query.Translations translations = translation.toTranslations();

    // Doctypes and the space specification feed both the expanded where constraint and the
    // Constraints below, so the where expansion and the query work on the same scope.
    final WhereConstraint where =
        createWhere(queryBuilder, doctype, conversionContext, whereString,
            translations, spaceKeySpec);

    final List<String> silentSelect = new ArrayList<String>(0);
    // maxHits is passed twice to Constraints, and the silent select list stays empty.
    final Query query = new Query(user, translations,
        new Select(selectString, silentSelect, propertyName), where,
        termQuery.getSortBy(), new Constraints(spaceKeySpec, doctype,
            termQuery.getMaxHits(), termQuery.getMaxHits()));

    stopLogger.logDebug("Start fetching names ...");
    // The query type decides how names are computed from the original term, the query and the
    // where constraint; the result must not be null, because isEmpty is called on it next.
    List<NameElement> valueRange = termQuery.getQueryType().calcValueRange(
        fetcher, pageManager, termQuery.getOriginalTerm(), translation,
        conversionContext, query, where);

    if (valueRange.isEmpty()) {
      stopLogger.logDebug("No names found and done.");
      return valueRange;
    }

    // A list reaching maxHits is returned unfiltered, with duplicates and unsorted; for example,
    // maxHits 20 with 20 names found skips every later step.
    if (valueRange.size() >= termQuery.getMaxHits()) {
      stopLogger.logDebug("Max hits found and done.");
      return valueRange;
    }

    if (stopLogger.isDebugEnabled()) {
      stopLogger.logDebug(
          "Start filtering from " + valueRange.size() + " names ...");
    }
    // filter works on this same list object; the size logged afterwards is read from it.
    termQuery.filter(valueRange);
    if (stopLogger.isDebugEnabled()) {
      stopLogger.logDebug("Filtered to " + valueRange.size() + " names ...");
    }

    // TODO: Negative effect if only partial list of names is returned
    // TODO: Make flag to remove duplicates
    // TODO: Make preference to remove x with space[x] > space[y].
    if (QueryType.TITLE != termQuery.getQueryType()) {
      // Title queries keep repeated names, while every other query type drops them according to
      // the order of the delegate spaces.
      stopLogger.logDebug("Removing duplicates ...");
      valueRange = removeDuplicates(console, valueRange);
    }

    // An explicit sortBy keeps the order the query produced; otherwise names are sorted
    // case-insensitively.
    if (StringUtils.isBlank(termQuery.getSortBy())) {
      stopLogger.logDebug("Sorting required ...");
      Collections.sort(valueRange, NameElement.CASE_INSENSITIVE_ORDER);
    }

    stopLogger.logDebug("Returning names and done.");

    return valueRange;
  }

  /**
   * Removes entries with the same name that come later in the space
   * configuratio of the delegate spaces.
   *
   * @param console
   *          the console to access the selected spaces.
   * @param elements
   *          the elements to process on, remove duplicates from.
   * @return the list of elements, which does not contain duplicates.
   */
  private List<NameElement> removeDuplicates(final SpaceAdminConsole console,
      final List<NameElement> elements) {
    final ProjectdocSpaces spaces = console.calcDelegateSpaces();
    // With fewer than two delegate spaces the list is returned unchanged, so repeated names
    // remain.
    if (spaces.size() < 2) {
      return elements;
    }

    final List<String> spaceKeys = spaces.getSpaceKeys();
    // LinkedHashMap keeps each name at the position where it first appeared, even when a later
    // element replaces the stored one.
    final Map<String, NameElement> map = new LinkedHashMap<String, NameElement>();

    for (final NameElement element : elements) {
      final String key = element.getName();
      final NameElement currentElement = map.get(key);
      if (currentElement != null) {
        // We keep the one that has a lowered index of its space inside the
        // spaces configuration.
        final int oldIndex = spaceKeys.indexOf(currentElement.getSpaceKey());
        final int newIndex = spaceKeys.indexOf(element.getSpaceKey());
        // Example: with spaces [A, B], "X" from B followed by "X" from A gives old index 1 and new
        // index 0, so A's element replaces B's at the first position. A space key missing from the
        // list gives index -1 and so outranks listed spaces, and on equal indexes the earlier
        // element stays.
        if (newIndex < oldIndex) {
          map.put(key, element);
        }
      } else {
        map.put(key, element);
      }
    }

    return new ArrayList<NameElement>(map.values());
  }

  private SpaceKeysSpecification createSpaceKeySpecification(
      final TermQuery termQuery, final ConversionContext conversionContext,
      final SpaceAdminConsole console) {
    final SpaceSpecificationFactory factory = new SpaceSpecificationFactory(
        spaceAdminCenter, spaceManager, labelManager);

    final String spaceKey = termQuery.getSpaceKey();
    final String spaceKeys = termQuery.getSpaceKeys();
    final String spaceClosureId = termQuery.getSpaceClosure();

    // A space closure is used only when neither a single space key nor a key list is given, and
    // its expanded keys then take the place of the key list.
    if (StringUtils.isBlank(spaceKey) && StringUtils.isBlank(spaceKeys)
        && StringUtils.isNotBlank(spaceClosureId)) {
      final SpaceClosureExpander expander = new SpaceClosureExpander(console);
      final List<String> spaceClosure = expander.expandClosure(spaceClosureId);
      // The closure's keys are joined with Utils.toCommaList so they fit the spaceKeys string
      // parameter.
      final String replacementSpaceKeys = Utils.toCommaList(spaceClosure);
      final SpaceKeysSpecification spaceKeySpec =
          factory.createSpaceSpecification(conversionContext, spaceKey,
              replacementSpaceKeys);
      return spaceKeySpec;
    }

    final SpaceKeysSpecification spaceKeySpec =
        factory.createSpaceSpecification(conversionContext, spaceKey,
            spaceKeys);
    return spaceKeySpec;
  }

  private WhereConstraint createWhere(final QueryBuilder queryBuilder,
      final String doctypesString,
      final ConversionContext conversionContext,
      final String userWhereString, final Query.Translations translations,
      final SpaceKeysSpecification spaceKeySpec)
          throws TemplateParseException, PropertyPathRecursionException {
    // A null doctype string gives no doctypes; otherwise the trimmed string is split with
    // Utils.SPLIT_PATTERN, so each doctype becomes its own entry for the where expansion.
    final String[] doctypes = doctypesString == null
        ? new String[0] : Utils.SPLIT_PATTERN.split(Utils.trim(doctypesString));
    final WhereConstraint expandedUserWhereString =
        queryBuilder.expandWhereString(conversionContext, doctypes,
            userWhereString, translations, spaceKeySpec);
    return expandedUserWhereString;
  }

}
