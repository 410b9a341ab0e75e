/*
 * Reads one or more comma-separated properties of a context document, resolves the page references
 * they hold, and hands the matching documents to the table rendering of the base class.
 * fetchDocuments first tries the rendered property value as page reference ids. Only when none of
 * those resolves to a page does it parse the original value with JSoup and resolve each top-level
 * link element by space key and title. Every resolved page goes through handlePage, which keeps it
 * only if it loads as a projectdoc document the current user may view. With a traversal strategy
 * other than none, the collected documents become the start of a traversal whose DocumentProcessor
 * repeats the JSoup link extraction on each visited document.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display.tour;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.DocumentationDebuggingMode;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macros.display.AbstractDisplayTableMacro;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.ContextControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceId;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse.Association;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse.Associations;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse.DocumentListTraversalResult;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse.Processor;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse.ResultMetadata;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse.TraversalResult;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse.TraversalStrategy;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupConfigurator;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryMacroParameterResolver;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Select;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.SelectOnlyQueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Displays documents that are referenced by a given property in the current
 * context document. Optionally further traversal steps can be executed.
 * <p>
 * If the rendered property value provides no resolvable page references, the
 * links are extracted from the original property value using JSoup.
 * </p>
 */
public class TourByPropertyMacro extends AbstractDisplayTableMacro
{
  // ********************************* Constants *********************************

  private static final String MACRO_NAME = "projectdoc-tour-by-property-macro";

  /**
   * Name of the parameter holding the title of the context document; when absent, null is passed
   * on to the creator.
   */
  private static final String PARAM_DOCUMENT = "document";
  /**
   * Comma-separated list of property names whose values hold the references to display.
   */
  private static final String PARAM_PROPERTY = "property";
  /**
   * Traversal strategy name, parsed by TraversalStrategy.from, with "none" as the default.
   */
  private static final String PARAM_TRAVERSAL_STRATEGY = "traverse";

  /**
   * Non-static inner class, so it can call the outer processLinks and handlePage and add the pages
   * it finds to the traversal that invoked it.
   */
  private final class DocumentProcessor implements Processor
  {
    // ********************************* Methods ********************************

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(final TraversalResult traversal,
        final ResultMetadata metadata, final Associations associations)
    {
      final PropertiesDocument document = metadata.getDocument();
      for (final Association association : associations)
      {
        // Each association names a property to follow on the document currently visited.
        final String propertyName = association.getName();

        final DocumentProperty property = document.getProperty(propertyName);

        // Properties with a blank original value yield no links and are skipped before parsing.
        if (DocumentProperty.isBlankOriginal(property)) continue;

        final String originalValue = property.getOriginalValue();

        // Unlike fetchDocuments, the rendered value is never tried here; links are taken from the
        // original markup directly.
        final org.jsoup.nodes.Document htmlFragment =
            Jsoup.parse(originalValue);
        JSoupConfigurator.configureXmlParsing(htmlFragment);
        // Only the direct children of the parsed body are handed on, one element at a time.
        final Elements elements = htmlFragment.body().children();

        // Links without their own space key resolve against the visited document's space, not the
        // space of the page showing the macro.
        final String spaceKey = document.getSpaceKey();

        // A null dead-link list means unresolved links found during traversal are never reported.
        processLinks(null, spaceKey, elements, traversal);
      }
    }
  }

  // ********************************* Fields *********************************

  private final String[] DYNAMIC_PARAMETERS =
  {
      "document", "property", "select", "traverse", "render-counter-column",
      "header-translations", "calc-columns", "render-no-hits-as-blank",
      "render-no-hits-as-blank-text", "render-mode", "render-heading-as-link",
      "render-link-label", "hide-empty-row", "remove-buttons",
      "render-reference-box", "table-caption", "suppress-table-heading" //
  };

  /**
   * Both providers share the same id and class parameter names and the same list of overridable
   * parameters.
   */
  private final RemoteControlledPropertiesProvider remoteControl =
      new RemoteControlledPropertiesProvider("render-id", "render-classes",
          DYNAMIC_PARAMETERS);

  private final ContextControlledPropertiesProvider contextControl =
      new ContextControlledPropertiesProvider("render-id", "render-classes",
          DYNAMIC_PARAMETERS);

  // ********************************* Methods ********************************

  /**
   * Creates the macro with its required services.
   * 
   * @param core the core macro services.
   * @param user the current user.
   * @param permissionManager the permission manager.
   * @param groupManager the group manager.
   * @param bootstrapManager the bootstrap manager.
   * @param labelManager manager used to handle labels.
   * @param formatSettingsManager the format settings manager.
   * @param searchManager the search manager to run queries.
   * @param predefinedSearchBuilder the predefined search builder.
   * @param doctypeService the service to access document type information.
   */
  public TourByPropertyMacro(final CoreMacroServices core,
      final ProjectdocUser user, final PermissionManager permissionManager,
      final GroupManager groupManager, final BootstrapManager bootstrapManager,
      final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService)
  {
    // All services are held by the base class; fields such as pageManager, spaceManager,
    // storeService and user used below come from there.
    super(core, user, permissionManager, groupManager, bootstrapManager,
        labelManager, formatSettingsManager, searchManager,
        predefinedSearchBuilder, doctypeService);
  }

  // --------------------------------- Macro ----------------------------------

  @Override
  public BodyType getBodyType()
  {
    // The macro takes no body, so the body arguments of the other methods carry no content of
    // their own.
    return BodyType.NONE;
  }

  // ----------------------- AbstractDisplayTableMacro ------------------------

  @Override
  protected Query createQuery(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final SpaceAdminConsole console, final I18NBean i18n,
      final SpaceKeysSpecification spaceKeysSpec)
  {
    // Resolves macro parameters against the space admin console, so space-level settings can
    // supply values.
    final QueryMacroParameterResolver resolver =
        new QueryMacroParameterResolver(console, parameters);

    final String selectString =
        SelectOnlyQueryBuilder.calcSelectString(i18n,
            resolver.resolveParameter("select"), true);
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    // Passes a single-entry list holding AncestorTypeNames together with the selected columns and
    // the localized name property name.
    final Select select =
        new Select(selectString, Collections.singletonList("AncestorTypeNames"),
            nameName);

    final String doctypeName =
        i18n.getText("projectdoc.doctype.common.doctype");
    final Query.Translations translations =
        new Query.Translations(doctypeName, nameName);
    // The query only carries the column selection and translations; the rows come from
    // fetchDocuments.
    final Query query = Query.createSelectingQuery(select, translations);
    return query;
  }

  @Override
  protected FetchDocumentsResult fetchDocuments(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext,
      final SpaceAdminConsole console, final Query query, final I18NBean i18n)
      throws MacroExecutionException
  {
    final String pageTitle =
        getParameter(parameters, PARAM_DOCUMENT, (String) null);
    final PropertiesDocument document =
        creator.fetchDocument(conversionContext, pageTitle);
    // When the context document cannot be fetched, an empty result is rendered instead of failing.
    if (document == null)
    {
      return new FetchDocumentsResult();
    }

    final String propertyNames =
        getParameter(parameters, PARAM_PROPERTY, (String) null);
    // Without property names there is nothing to follow, so the result is empty as well.
    if (StringUtils.isBlank(propertyNames))
    {
      return new FetchDocumentsResult();
    }

    final TraversalStrategy traversalStrategy =
        TraversalStrategy.from(getParameter(parameters, PARAM_TRAVERSAL_STRATEGY,
            "none"));
    // result is filled only when a traversal runs; resultDocuments gathers the directly referenced
    // documents and, with NONE, follows nothing further.
    final DocumentListTraversalResult result =
        new DocumentListTraversalResult(32, traversalStrategy);
    final DocumentListTraversalResult resultDocuments =
        new DocumentListTraversalResult(32, TraversalStrategy.NONE);

    // Default space for links in the original property markup that name no space.
    final String spaceKey = conversionContext.getSpaceKey();

    // For example "Parent,Related" gives two names, processed in that order, with their references
    // appended to the same list.
    final String[] propertyNamesArray = Utils.splitByComma(propertyNames);
    final boolean debugMode =
        DocumentationDebuggingMode.isDebugModeActive(console, user,
            document.getPage());
    // Dead links are collected only in debug mode; otherwise the list is null and both
    // processLinks methods skip recording.
    final List<String> deadLinks = debugMode ? new ArrayList<String>() : null;
    for (final String propertyName : propertyNamesArray)
    {
      final DocumentProperty property = document.getProperty(propertyName);
      if (property == null)
      {
        // A listed property that is missing or has a blank original value is skipped, keeping
        // references collected from the other properties.
        continue;
      }

      // Rendering must happen first, because the first processLinks reads the rendered value this
      // call sets.
      property.renderAndSet(conversionContext, creator);
      if (DocumentProperty.isBlankOriginal(property)) { continue; }

      // The JSoup fallback runs only when no rendered reference resolved to a page; if one of
      // three ids resolves, the other two are not retried through the original markup.
      final boolean success = processLinks(deadLinks, property, resultDocuments);
      if (!success)
      {
        final String originalValue = property.getOriginalValue();

        final org.jsoup.nodes.Document htmlFragment =
            Jsoup.parse(originalValue);
        JSoupConfigurator.configureXmlParsing(htmlFragment);
        final Elements elements = htmlFragment.body().children();

        processLinks(deadLinks, spaceKey, elements, resultDocuments);
      }
    }

    // Without traversal, the direct references are the result and the traversal list stays unused.
    if (traversalStrategy == TraversalStrategy.NONE)
    {
      return new FetchDocumentsResult(resultDocuments.asList(), deadLinks);
    }

    final Processor processor = new DocumentProcessor();

    // Only the first listed property is followed during traversal; with "Parent,Related", visited
    // documents are expanded through Parent only.
    final Associations associations = new Associations(propertyNamesArray[0]);
    // The direct references are the starting set, and DocumentProcessor adds each further document
    // it finds to result.
    result.traverse(resultDocuments.asList(), associations, processor);

    return new FetchDocumentsResult(result.asList(), deadLinks);
  }

  /**
   * Returns true as soon as one reference resolves to a page, even if handlePage then drops that
   * page for lack of view permission or because it is no projectdoc document.
   */
  private boolean processLinks(@Nullable final List<String> deadLinks,
      final DocumentProperty property, final TraversalResult traversal)
  {
    boolean success = false;
    if (!property.isBlankRendered())
    {
      final String renderedValue = property.getRenderedValue();

      final List<PageReferenceId> ids =
          PageReferenceId.fromStrings(deadLinks, renderedValue);
      // Ids that resolve to no page are skipped here and do not set success.
      for (final PageReference reference : ids)
      {
        final Page page = reference.getPage(spaceManager, pageManager);
        if (page == null)
        {
          continue;
        }
        handlePage(traversal, page);
        success = true;
      }
    }

    return success;
  }

  /**
   * Works on parsed markup; returns true if any reference in any element resolved to a page.
   */
  private boolean processLinks(@Nullable final List<String> deadLinks,
      final String spaceKey, final Elements elements,
      final TraversalResult traversal)
  {
    boolean success = false;
    for (final Element link : elements)
    {
      // Embedded structured macros are not treated as links and are never reported as dead.
      if ("ac:structured-macro".equals(link.nodeName()))
      {
        continue;
      }

      final List<de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.util.PageReference> references =
          de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.util.PageReference
              .collectFromString(link);
      // An element carrying no reference at all is recorded as dead by its text.
      if (references.isEmpty())
      {
        if (deadLinks != null)
        {
          deadLinks.add(link.text());
        }
      }

      for (final de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.util.PageReference reference : references)
      {
        // The reference supplies its own space key when it has one, otherwise the given default.
        final Page page =
            pageManager.getPage(reference.getSpaceKey(spaceKey),
                reference.getPageTitle());
        if (page != null)
        {
          handlePage(traversal, page);
          success = true;
        }
        else
        {
          // An element with several unresolved references adds its text once per reference, so the
          // same text can appear more than once.
          if (deadLinks != null)
          {
            deadLinks.add(link.text());
          }
        }
      }
    }

    return success;
  }

  /**
   * Adds a page to the traversal only after it has loaded as a projectdoc document and passed the
   * view check.
   */
  private void handlePage(final TraversalResult traversal, final Page page)
  {
    final ConfluenceDocument confluenceDocument =
        new PageConfluenceDocument(page);

    // Each page gets its own conversion context, so its properties load as if rendered on that
    // page.
    final ConversionContext conversionContext =
        confluenceDocument.createContext();
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);

    final ProjectdocDocument projectdocDocument =
        storeService.getDocumentFor(spaceAdminCenter, confluenceDocument,
            loadContext);
    // Pages that do not load as projectdoc documents are dropped silently.
    if (projectdocDocument != null)
    {
      final PropertiesDocument propertiesDocument =
          new PropertiesDocument(confluenceDocument, projectdocDocument);

      // The permission check comes after loading; a page the user may not view is left out without
      // being reported as dead.
      if (user.hasPermissionsToView(page))
      {
        traversal.add(propertiesDocument);
      }
    }
  }

  /**
   * Always returns null, so this macro supplies no text for the base class's check against
   * extensive searches.
   */
  @Override
  protected String preventExtensiveSearch(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final I18NBean i18n, final String doctypeString)
  {
    return null;
  }

  @Override
  protected String getMacroName()
  {
    return MACRO_NAME;
  }

  // ------------------------ Support for Dynamic -----------------------------

  @Override
  protected String applyDynamicProperties(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final PropertyFromContextHelper propertyFromContext)
  {
    // Context-controlled properties apply only when a helper is present; remote control then works
    // on the resulting body, so it sees the context-adjusted version.
    final String controlledBody =
        propertyFromContext != null ? contextControl
            .applyDynamicProperties(parameters, body, propertyFromContext)
            : body;

    return remoteControl.applyDynamicProperties(parameters, controlledBody,
        conversionContext);
  }
}
