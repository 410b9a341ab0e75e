/*
 * Renders the documents returned by a projectdoc query as HTML, either as a bullet, numbered,
 * definition or plain delimiter-separated list with optional index sections, nested child pages
 * and an index access panel, or as a vertical definition list of one document's selected
 * properties. The createContent overloads narrow down to one that takes list render templates, and
 * that one walks the result once, picking the markup through calcListElement. For each document,
 * createLink renders the name template into a link and fetchRenderedProperty renders the value
 * template or a fallback property. Property names are looked up through the I18N bean, and links
 * are prefixed with the web application context path.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DefaultPageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceId;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.DocumentVerticalTableRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.IndexAccessBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.IndexRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.TooltipHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.ListRenderTemplates;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderTemplate;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderingTemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath.PathContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.result.RemappedProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.result.ShortReferenceMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.sort.ComparatorRegistry;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to render queries.
 */
public class DisplayListHelper
{
  // ********************************* Fields *********************************

  /**
   * The logger for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(DisplayListHelper.class);

  /**
   * Macro parameter that selects the list markup: "numbered", "definition" or "plain", and
   * anything else or a missing value gives a bullet list (see calcListElement).
   */
  public static final String PARAM_LIST_TYPE = "list-type";

  /**
   * Macro parameter whose CSS classes are put into the class attribute of each list element
   * opened, after HTML attribute encoding.
   */
  public static final String PARAM_CSS_CLASSES = "css-classes";

  /**
   * Macro parameter for the separator text, HTML-encoded before use. It defaults to ", " between
   * links in plain lists and to " - " between link and short description in bullet and numbered
   * lists.
   */
  public static final String PARAM_DELIMITER = "delimiter";

  /**
   * Macro parameter naming the property shown as the first, linked column. The single-template
   * createContent overload falls back to the localized name property.
   */
  public static final String PARAM_SELECT_FOR_NAME = "select-for-name";

  /**
   * Boolean macro parameter, false by default, that adds the short description to the select
   * string and to bullet and numbered list items.
   */
  public static final String PARAM_RENDER_SHORT_DESCRIPTION =
      "render-short-description";

  /**
   * Boolean macro parameter, false by default, that lowercases the first character of rendered
   * short descriptions and property labels.
   */
  public static final String PARAM_UNCAPITALIZE_SHORT_DESCRIPTION =
      "uncapitalize-short-description";

  /**
   * Boolean macro parameter, false by default, that nests the child pages of each document as
   * sub-lists, but only in bullet and numbered lists.
   */
  public static final String PARAM_RENDER_CHILDREN = "render-children";

  private final SpaceAdminCenter spaceAdminCenter;

  private final FragmentRenderer renderer;

  private final BootstrapManager bootstrapManager;

  private final ProjectdocUser user;

  private final I18NBean i18n;

  private final PageManager pageManager;

  private final ProjectdocDocumentService storeService;

  private final ProjectdocMacroContext macroContext;

  /**
   * May be null; calcProperty then looks properties up by plain name instead of resolving a
   * property path.
   */
  private final PathContext pathContext;

  // ***************************** Initialization *****************************

  public DisplayListHelper(final SpaceAdminCenter spaceAdminCenter,
      final FragmentRenderer renderer, final BootstrapManager bootstrapManager,
      final ProjectdocUser user, final I18NBean i18n,
      final PageManager pageManager,
      final ProjectdocDocumentService storeService,
      final ProjectdocMacroContext macroContext,
      final PathContext pathContext)
  {
    // Collaborators are stored as given, and the helper keeps no other state between calls, so one
    // instance can render several lists.
    this.spaceAdminCenter = spaceAdminCenter;
    this.renderer = renderer;
    this.bootstrapManager = bootstrapManager;
    this.user = user;
    this.i18n = i18n;
    this.pageManager = pageManager;
    this.storeService = storeService;
    this.macroContext = macroContext;
    this.pathContext = pathContext;
  }

  // ********************************* Methods ********************************

  public String createSelectString(final Map<String, String> parameters)
  {
    // Builds the select clause the list needs: the localized name property, plus ", " and the
    // short description property when render-short-description is true. With the flag off the
    // result is just the name.
    final StringBuilder buffer = new StringBuilder(64);

    final String name = i18n.getText("projectdoc.doctype.common.name");
    buffer.append(name);

    final boolean renderShortDescription = MacroUtils.getParameterAsBoolean(
        parameters, PARAM_RENDER_SHORT_DESCRIPTION, "false");
    if (renderShortDescription)
    {
      final String shortDescription = i18n.
          getText("projectdoc.doctype.common.shortDescription");
      buffer.append(", ").append(shortDescription);
    }

    return buffer.toString();
  }

  public String createContent(final Map<String, String> parameters,
      final ConversionContext conversionContext, final Query query,
      final List<PropertiesDocument> result, final boolean link)
  {
    // The first column defaults to the localized name property when select-for-name is absent, and
    // the second column is always the short description property.
    final String selectForName = MacroUtils.getParameter(parameters,
        PARAM_SELECT_FOR_NAME, i18n.getText("projectdoc.doctype.common.name"));
    final String shortDescriptionName =
        i18n.getText("projectdoc.doctype.common.shortDescription");
    return createContent(parameters, conversionContext, query, result,
        selectForName, shortDescriptionName, link);
  }

  public String createContent(final Map<String, String> parameters,
      final ConversionContext baseContext, final Query query,
      final List<PropertiesDocument> result,
      final String firstColumnPropertyName,
      final String secondColumnPropertyName, final boolean link)
  {
    // The first-column template is created as linked (the true flag), so createLink can wrap the
    // label in a page link when the template itself yields no link.
    final ListRenderTemplates templates =
        ListRenderTemplates.create(firstColumnPropertyName, true,
            secondColumnPropertyName);
    return createContent(parameters, baseContext, query, result, templates);
  }

  public String createContent(final Map<String, String> parameters,
      final ConversionContext baseContext, final Query query,
      final List<PropertiesDocument> result,
      final ListRenderTemplates renderTemplates)
  {
    // An empty result yields null, not an empty string, so callers must handle null as "nothing to
    // render".
    if (result.isEmpty())
    {
      return null;
    }

    final StringBuilder buffer = new StringBuilder(8192);

    final String listElement = calcListElement(parameters);
    final String cssSelector =
        MacroUtils.getParameterAsCss(parameters, PARAM_CSS_CLASSES, null);
    final String dataAttributes =
        QueryDataAttributeHelper.calcDataAttributes(macroContext);

    // The index renderer writes its section markup into the same buffer as the lists, so its calls
    // must interleave with the list start and end calls in document order.
    final IndexRenderer indexRenderer = new IndexRenderer(buffer, macroContext);
    final String indexKeyPropertyName =
        i18n.getText("projectdoc.doctype.common.indexKey");
    boolean initialized = false;
    final boolean renderIndex =
        MacroUtils.getParameterAsBoolean(parameters, "render-index", false);
    // Element ids are only produced in short reference mode; otherwise calcElementId yields no id
    // for any item.
    final boolean insertShortNames = ShortReferenceMode.isActive(parameters);
    // Holds the index key of the section currently open. It stays null until the first key is
    // accepted, and that is what decides between initIndex and reinitIndex.
    String lastIndex = null;

    if ("dl".equals(listElement))
    {
      for (final PropertiesDocument doc : result)
      {
        final String id =
            calcElementId(renderTemplates, insertShortNames, baseContext, doc);

        // With index rendering on, a new list is opened when an index key is accepted; documents
        // without a usable key go into the list already open, or into one opened for them.
        if (renderIndex)
        {
          final DocumentProperty indexProperty =
              doc.getProperty(indexKeyPropertyName);
          if (!DocumentProperty.isBlankOriginal(indexProperty))
          {
            final String index = indexProperty.getNormalizedOriginalValue();
            // The first document with a non-blank index key opens the first indexed list; documents
            // before it, or without a key, go into a list opened without an index.
            if (lastIndex == null)
            {
              if (initialized)
              {
                renderListEnd(buffer, listElement);
              }
              if (indexRenderer.initIndex(index))
              {
                initialized = true;
                lastIndex = index;
                renderListStart(buffer, listElement, cssSelector,
                    dataAttributes);
              }
            }
            else
            {
              // A new section starts only when the key sorts strictly after the current one,
              // ignoring case. For example, with lastIndex "a", the key "B" opens a section while
              // "A" or "a" stays in the open list. This assumes the result is already sorted by
              // index key.
              if (lastIndex.compareToIgnoreCase(index) < 0
                  && indexRenderer.reinitIndex(index))
              {
                lastIndex = index;
                renderListEnd(buffer, listElement);
                renderListStart(buffer, listElement, cssSelector,
                    dataAttributes);
              }
            }
          }
        }
        // Ensures a list is open for documents seen before any index key is accepted, or when
        // index rendering is off.
        if (!initialized)
        {
          renderListStart(buffer, listElement, cssSelector, dataAttributes);
          initialized = true;
        }

        final String link = createLink(parameters, baseContext, doc,
            renderTemplates.getNameTemplate());
        // Each document becomes a term holding the rendered link and, when present, an id
        // attribute that is already encoded.
        buffer.append("  <dt");
        if (id != null)
        {
          buffer.append(" id=\"").append(id).append('"');
        }
        buffer.append(">").append(link).append("</dt>\n");
        final String label = fetchRenderedProperty(parameters, baseContext, doc,
            renderTemplates.getValueTemplate());
        // The definition is left out when the value template renders blank, so a term can stand
        // without a dd.
        if (StringUtils.isNotBlank(label))
        {
          buffer.append("  <dd>").append(label).append("</dd>\n");
        }
      }
    }
    else if ("plain".equals(listElement))
    {
      final String htmlEncodedDelimiter = EncodingUtils
          .htmlEncode(MacroUtils.getParameter(parameters, PARAM_DELIMITER, ", "));

      // An explicit iterator is used so the delimiter is written only between links, never after
      // the last one. For example, three documents give "A, B, C".
      final Iterator<PropertiesDocument> i = result.iterator();
      while (i.hasNext())
      {
        final PropertiesDocument doc = i.next();
        final String link = createLink(parameters, baseContext, doc,
            renderTemplates.getNameTemplate());
        buffer.append(link);
        if (i.hasNext())
        {
          buffer.append(htmlEncodedDelimiter);
        }
      }
    }
    else
    { 
      // In bullet and numbered lists the delimiter separates each link from its short description
      // rather than one item from the next.
      final boolean renderShortDescription = MacroUtils.getParameterAsBoolean(
          parameters, PARAM_RENDER_SHORT_DESCRIPTION, "false");
      final String htmlEncodedDelimiter = EncodingUtils.htmlEncode(
          MacroUtils.getParameter(parameters, PARAM_DELIMITER, " - "));

      for (final PropertiesDocument doc : result)
      {
        final String id =
            calcElementId(renderTemplates, insertShortNames, baseContext, doc);

        // Follows the same index section rules as the definition list branch above.
        if (renderIndex)
        {
          final DocumentProperty indexProperty =
              doc.getProperty(indexKeyPropertyName);
          if (!DocumentProperty.isBlankOriginal(indexProperty))
          {
            final String index = indexProperty.getNormalizedOriginalValue();
            if (lastIndex == null)
            {
              if (initialized)
              {
                renderListEnd(buffer, listElement);
              }
              if (indexRenderer.initIndex(index))
              {
                initialized = true;
                lastIndex = index;
                renderListStart(buffer, listElement, cssSelector,
                    dataAttributes);
              }
            }
            else
            {
              if (lastIndex.compareToIgnoreCase(index) < 0
                  && indexRenderer.reinitIndex(index))
              {
                lastIndex = index;
                renderListEnd(buffer, listElement);
                renderListStart(buffer, listElement, cssSelector,
                    dataAttributes);
              }
            }
          }
        }
        if (!initialized)
        {
          renderListStart(buffer, listElement, cssSelector, dataAttributes);
          initialized = true;
        }

        renderLink(parameters, baseContext, query, renderTemplates, buffer,
            renderShortDescription, htmlEncodedDelimiter, doc, listElement,
            cssSelector, dataAttributes, id);
      }
    }

    renderListEnd(buffer, listElement);

    if (renderIndex)
    {
      // Closes whatever index section is still open; must run after the last list end so the
      // markup nests correctly. Without any index section opened there is nothing to close.
      if (lastIndex != null)
      {
        indexRenderer.closeFinally();
      }

      // The access panel is built from the finished fragment and placed before it, so it can only
      // be produced after all index sections have been closed.
      final boolean renderIndexAccessPanel = MacroUtils.getParameterAsBoolean(
          parameters, "render-index-access-panel", false);

      if (!renderIndexAccessPanel)
      {
        return buffer.toString();
      }

      final IndexAccessBuilder builder = new IndexAccessBuilder();
      final String htmlFragment = buffer.toString();
      final String htmlPanel = builder.createAccessPanel(htmlFragment);
      return htmlPanel + htmlFragment;
    }

    return buffer.toString();
  }

  private String calcElementId(final ListRenderTemplates renderTemplates,
      final boolean insertShortNames, final ConversionContext baseContext,
      final PropertiesDocument doc)
  {
    // Short-reference documents get a differently formed id than ordinary documents, which
    // createIndexId receives as a flag.
    final boolean isShortReference =
        RemappedProjectdocDocument.isShortReferenceDocument(doc);
    final RenderingTemplatePropertiesAdapter adapter =
        new RenderingTemplatePropertiesAdapter(doc, baseContext, renderer,
            pathContext);
    // The id is derived from the rendered name template, so two documents with the same rendered
    // name get the same id.
    final String id = insertShortNames
        ? RemappedProjectdocDocument.createIndexId(
            renderTemplates.getNameTemplate().renderToString(baseContext, i18n,
                adapter),
            isShortReference)
        : null;
    return EncodingUtils.encodeHtmlAttributeValue(id);
  }

  private void renderListEnd(final StringBuilder buffer,
      final String listElement)
  {
    // Writes the closing tag for whatever element name calcListElement chose.
    buffer.append("</").append(listElement).append(">\n");
  }

  private void renderListStart(final StringBuilder buffer,
      final String listElement, final String cssSelector)
  {
    // Used by the vertical content, which has no data attributes to add.
    renderListStart(buffer, listElement, cssSelector, null);
  }

  private void renderListStart(final StringBuilder buffer,
      final String listElement, final String cssSelector,
      final String encodedAttributes)
  {
    buffer.append('<').append(listElement);

    // The render-id macro parameter is read for every list opened, so each list start receives the
    // same id attribute value.
    final String renderId = macroContext.getParameter("render-id", null);
    if (StringUtils.isNotBlank(renderId))
    {
      final String encodedId = EncodingUtils.encodeHtmlAttributeValue(renderId);
      buffer.append(" id=\"").append(encodedId).append('"');
    }

    if (cssSelector != null)
    {
      final String encodedCssSelector =
          EncodingUtils.encodeHtmlAttributeValue(cssSelector);
      buffer.append(" class=\"").append(encodedCssSelector).append('"');
    }

    // The data attributes are appended as given, so callers must pass text that is already
    // encoded.
    if (StringUtils.isNotBlank(encodedAttributes))
    {
      buffer.append(' ').append(encodedAttributes);
    }

    buffer.append(">\n");
  }

  private void renderLink(final Map<String, String> parameters,
      final ConversionContext baseContext, final Query query,
      final ListRenderTemplates renderTemplates, final StringBuilder buffer,
      final boolean renderShortDescription,
      final String htmlEncodedDelimiter, final PropertiesDocument doc,
      final String listElement, final String cssSelector,
      final String dataAttributes, final String id)
  {
    // Writes one list item, and recursively its child pages as a nested list placed inside the
    // item before it is closed.
    final String link = createLink(parameters, baseContext, doc,
        renderTemplates.getNameTemplate());
    buffer.append("  <li");
    if (id != null)
    {
      buffer.append(" id=\"").append(id).append('"');
    }
    buffer.append('>').append(link);
    if (renderTemplates.getValueTemplate() != null)
    {
      final String label = fetchRenderedProperty(parameters, baseContext, doc,
          renderTemplates.getValueTemplate());
      // The value template is rendered even when short descriptions are off, but it is only
      // written when render-short-description is true and the label is not blank.
      if (StringUtils.isNotBlank(label) && renderShortDescription)
      {
        final boolean uncapitalizeShortDescription =
            MacroUtils.getParameterAsBoolean(parameters,
                PARAM_UNCAPITALIZE_SHORT_DESCRIPTION, "false");
        buffer.append(htmlEncodedDelimiter).append(uncapitalizeShortDescription
            ? StringUtils.uncapitalize(label) : label);
      }
    }

    final boolean renderChildren = MacroUtils.getParameterAsBoolean(parameters,
        PARAM_RENDER_CHILDREN, "false");
    if (renderChildren)
    {
      // Requires the document to have a backing Confluence document. Recursion descends one level
      // per call, so nesting follows the depth of the page tree.
      final List<Page> children = doc.getConfluenceDocument().getChildren();
      if (!children.isEmpty())
      {
        renderListStart(buffer, listElement, cssSelector, dataAttributes);

        // Children are sorted with the query's comparator only when the query defines sort
        // criteria; otherwise they keep the order getChildren returns.
        if (query != null && !query.getSortBy().isEmpty())
        {
          final List<PropertiesDocument> childrenDocuments =
              sort(baseContext, query, children);
          for (final PropertiesDocument childDoc : childrenDocuments)
          {
            // Child items are passed the parent's element id, so nested items repeat that id.
            renderLink(parameters, baseContext, query, renderTemplates, buffer,
                renderShortDescription, htmlEncodedDelimiter, childDoc, listElement,
                cssSelector, dataAttributes, id);

          }
        }
        else
        {
          for (final Page child : children)
          {
            final ConfluenceDocument childDocument =
                new PageConfluenceDocument(child);
            final ProjectdocDocument childProjectDoc =
                findDocument(childDocument);
            // Child pages that have no projectdoc document are skipped and produce no list item.
            if (childProjectDoc == null)
            {
              continue;
            }

            final PropertiesDocument childDoc =
                new PropertiesDocument(childDocument, childProjectDoc);
            renderLink(parameters, baseContext, query, renderTemplates, buffer,
                renderShortDescription, htmlEncodedDelimiter, childDoc,
                listElement, cssSelector, dataAttributes, id);

          }
        }
        renderListEnd(buffer, listElement);
      }
    }
    // The nested list, if any, has been closed above, so it ends up inside this item.
    buffer.append("</li>\n");
  }

  private List<PropertiesDocument> sort(final ConversionContext baseContext,
      final Query query, final List<Page> children)
  {
    // The comparator is resolved with the current user's locale, so locale-sensitive sort keys
    // order children the way the user would read them.
    final ComparatorRegistry registry = new ComparatorRegistry(pageManager);
    final Comparator<? super PropertiesDocument> comparator = query.
        getComparator(baseContext, renderer, user.fetchLocale(), registry);

    final List<PropertiesDocument> childrenDocuments =
        new ArrayList<PropertiesDocument>(children.size());
    for (final Page child : children)
    {
      final ConfluenceDocument childDocument = new PageConfluenceDocument(
          child);
      final ProjectdocDocument childProjectDoc = findDocument(childDocument);
      // Children without a projectdoc document are dropped before sorting, so the returned list
      // can be shorter than children.
      if (childProjectDoc == null)
      {
        continue;
      }

      final PropertiesDocument childDoc = new PropertiesDocument(childDocument,
          childProjectDoc);
      childrenDocuments.add(childDoc);
    }

    // Collections.sort is stable, so children that compare equal keep their page order.
    Collections.sort(childrenDocuments, comparator);

    return childrenDocuments;
  }

  private ProjectdocDocument findDocument(
      final ConfluenceDocument childDocument)
  {
    // Builds a conversion context from the child page itself so its properties load in the page's
    // own context rather than in the parent's. May return null when the store has no document for
    // the page.
    final ConversionContext childConversionContext =
        childDocument.createContext();
    final PropertiesLoadContext loadContext = PropertiesLoadContext
        .createWithContext(childConversionContext);
    final ProjectdocDocument childProjectDoc = storeService.getDocumentFor(
        spaceAdminCenter, childDocument, loadContext);
    return childProjectDoc;
  }

  private String calcListElement(final Map<String, String> parameters)
  {
    final String listType =
        MacroUtils.getParameter(parameters, PARAM_LIST_TYPE, null);

    // Maps the list-type parameter to an element name; "plain" is not an HTML element and tells
    // createContent to write a delimiter-joined run of links.
    if ("numbered".equals(listType))
    {
      return "ol";
    }

    if ("definition".equals(listType))
    {
      return "dl";
    }

    if ("plain".equals(listType))
    {
      return "plain";
    }

    return "ul";
  }

  public String createLink(final Map<String, String> parameters,
      final ConversionContext baseContext, final PropertiesDocument doc,
      final RenderTemplate template)
  {
    // Returns HTML for the first column. Text the template already linked is returned unchanged;
    // otherwise a page link is built only when the template's first placeholder is marked as
    // linked.
    final TemplateProperties templateProperties =
        new RenderingTemplatePropertiesAdapter(doc, baseContext, renderer,
            pathContext);
    final String baseUrl = bootstrapManager.getWebAppContextPath();
    final RenderTemplate.LinkBuffer linkBuffer = template.render(baseContext,
        i18n, baseUrl, templateProperties);

    String label = linkBuffer.toString();
    // A template that renders blank falls back to the document's display title, so no item has an
    // empty label.
    if (StringUtils.isBlank(label))
    {
      label = doc.getDisplayTitle();
    }

    if (linkBuffer.isLinked())
    {
      return label;
    }

    if (template.isLinked(0))
    {
      final String shortDescriptionPropertyName =
          i18n.getText("projectdoc.doctype.common.shortDescription");
      // The tooltip is taken from the document's short description property.
      final String tooltip = TooltipHelper.renderTooltip(renderer, doc,
          baseContext, shortDescriptionPropertyName);
      // The URL is the web application context path followed by the document's path, and the page
      // id goes into the link so it can be resolved as a page reference.
      final String url = baseUrl + doc.getUrlPath();
      final long pageId = doc.getDocumentId();
      return PageReferenceId.renderLink(baseContext, url, label, tooltip,
          Long.valueOf(pageId));
    }
    return label;
  }

  private String fetchRenderedProperty(final Map<String, String> parameters,
      final ConversionContext baseContext, final PropertiesDocument doc,
      final RenderTemplate template)
  {
    // Given a template, renders it to a string; without one, it falls back to the short
    // description property, and only when render-short-description is true (calcPropertyName is
    // called with a null template). Returns null when nothing applies.
    final boolean uncapitalizeShortDescription =
        MacroUtils.getParameterAsBoolean(parameters,
            PARAM_UNCAPITALIZE_SHORT_DESCRIPTION, "false");
    final String label;

    if (template != null)
    {
      final TemplateProperties templateProperties =
          new RenderingTemplatePropertiesAdapter(doc, baseContext, renderer,
              pathContext);
      final String baseUrl = bootstrapManager.getWebAppContextPath();
      label = template.renderToString(baseContext, i18n, baseUrl,
          templateProperties);
    }
    else
    {
      // Passing null means only the short description fallback in calcPropertyName can supply a
      // name.
      final String propertyName = calcPropertyName(parameters, null);
      if (propertyName != null)
      {
        DocumentProperty property = doc.getProperty(propertyName);
        final ConversionContext conversionContext =
            doc.createContext(baseContext);
        // A property missing from the document is looked for as a page section whose HTML id is
        // derived from the property name, and a found section is wrapped as a section property.
        if (property == null)
        {
          final Page page = doc.getPage();
          if (page != null)
          {
            final String htmlId = EncodingUtils
                .normalizeHtmlElementId(conversionContext, propertyName);
            final DocumentPropertyValue propertyValue =
                renderTransclusion(conversionContext, parameters, page, htmlId);
            if (propertyValue != null)
            {
              property =
                  DocumentProperty.createSection(propertyName, propertyValue);
            }
          }
        }
        if (property != null)
        {
          // Rendering happens in the document's own context, derived from the base context, before
          // the value is read.
          property.renderAndSet(conversionContext, renderer);
          label = uncapitalize(uncapitalizeShortDescription, property);
        }
        else
        {
          label = null;
        }
      }
      else
      {
        label = null;
      }
    }

    return label;
  }

  private String calcPropertyName(final Map<String, String> parameters,
      @Nullable final RenderTemplate template)
  {
    // The template's placeholders become the property name. When that is blank and short
    // descriptions are requested, the localized short description name is used instead. The result
    // is null when neither applies.
    String propertyName = null;

    if (template != null)
    {
      propertyName = template.getPlaceholdersAsSelectString();
    }

    final boolean renderShortDescription = MacroUtils.getParameterAsBoolean(
        parameters, PARAM_RENDER_SHORT_DESCRIPTION, "false");
    if (renderShortDescription && StringUtils.isBlank(propertyName))
    {
      propertyName =
          i18n.getText("projectdoc.doctype.common.shortDescription");
    }

    return propertyName;
  }

  private static String uncapitalize(final boolean uncapitalize,
      final DocumentProperty property)
  {
    if (uncapitalize)
    {
      // Uncapitalizing works on the normalized rendered value; otherwise the plain rendered value
      // is returned unnormalized.
      String value = property.getNormalizedRenderedValue();
      value = StringUtils.uncapitalize(value);
      return value;
    }

    final String value = property.getRenderedValue();
    return value;
  }

  private DocumentPropertyValue renderTransclusion(
      final ConversionContext conversionContext,
      final Map<String, String> parameters, final Page page,
      final String htmlId)
  {
    try
    {
      // Any failure while rendering the section is logged as a warning and turned into null, so
      // one broken page leaves a label empty instead of aborting the whole list.
      return renderer.renderTransclusion(conversionContext, htmlId, page,
          new DefaultPageFragmentNormalizer(parameters));
    }
    catch (final Exception e)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn(
            "Problem rendering transclusion for identifier '{}' in page {}.",
            htmlId, page.getDisplayTitle());
      }
      return null;
    }
  }

  public String createVerticalContent(final Map<String, String> parameters,
      final ConversionContext baseContext, final PropertiesDocument document,
      final List<SelectedProperty> select)
  {
    // Produces the intro, then a definition list of the selected properties, but only for the
    // definition list type; any other list type returns just the intro.
    final StringBuilder buffer = new StringBuilder(8192);

    final boolean extract = renderIntro(parameters, baseContext, document, buffer);

    final String listElement = calcListElement(parameters);
    final String cssSelector =
        MacroUtils.getParameterAsCss(parameters, PARAM_CSS_CLASSES, null);

    if ("dl".equals(listElement))
    {
      final String shortDescriptionName =
          i18n.getText("projectdoc.doctype.common.shortDescription");

      renderListStart(buffer, listElement, cssSelector);

      for (final SelectedProperty selectedProperty : select)
      {
        final String localName = selectedProperty.getLocalPropertyName();
        // When the intro already extracted the short description, it is skipped here so it does
        // not appear twice.
        if (extract && localName.equals(shortDescriptionName))
        {
          continue;
        }

        final String effectiveName = selectedProperty.getEffectivePropertyName();
        // The effective property name is written into the term without encoding.
        buffer.append("  <dt>").append(effectiveName).append("</dt>\n");

        // A fresh document context is derived for each property. A property that cannot be
        // resolved leaves its term without a definition.
        final ConversionContext conversionContext =
            document.createContext(baseContext);
        final DocumentProperty property =
            calcProperty(pathContext, document, conversionContext,
                selectedProperty.getDeepLink());
        if (property != null)
        {
          property.renderAndSet(conversionContext, renderer);
          final String value = property.getNormalizedRenderedValue();
          buffer.append("  <dd>").append(value).append("</dd>\n");
        }
      }

      renderListEnd(buffer, listElement);
    }
    return buffer.toString();
  }

  private DocumentProperty calcProperty(final PathContext pathContext,
      final PropertiesDocument document,
      final ConversionContext conversionContext, final String propertyName)
  {
    final DocumentProperty property;
    // With a path context, the deep link is parsed as a property path that may reach into other
    // documents; without one, it is used as a plain property name on this document.
    if (pathContext != null)
    {
      final SelectedPropertyPath propertyPath =
          SelectedPropertyPath.fromString(propertyName);
      property = propertyPath.fetchProperty(pathContext, conversionContext,
          document);
    }
    else
    {
      property = document.getProperty(propertyName);
    }
    return property;
  }

  public boolean renderIntro(final Map<String, String> parameters,
      final ConversionContext baseContext, final PropertiesDocument document,
      final StringBuilder buffer)
  {
    // Writes the short description first when extract-short-desc is true (off by default), then
    // the document link. Returns the flag so callers can skip the short description in later
    // output.
    final boolean extract = MacroUtils.getParameterAsBoolean(parameters,
        "extract-short-desc", false);

    if (extract)
    {
      final StringBuilder shortDescription = DocumentVerticalTableRenderer.
          renderShortDescription(i18n, document, baseContext, renderer);
      buffer.append(shortDescription);
    }

    DocumentVerticalTableRenderer.renderLink(buffer, bootstrapManager,
        parameters, document);
    return extract;
  }

  public String renderIntro(final Map<String, String> parameters,
      final ConversionContext baseContext, final PropertiesDocument document)
  {
    // Convenience variant that renders only the intro into its own small buffer and discards the
    // extract flag.
    final StringBuilder buffer = new StringBuilder(512);
    renderIntro(parameters, baseContext, document, buffer);
    return buffer.toString();
  }
}
