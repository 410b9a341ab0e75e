/*
 * Turns a Confluence breadcrumb trail into an HTML ordered list inside a div, with one list item
 * per crumb. renderTrail hands the trail and leaf page to a Traverser, which splits them into
 * first, middle and last crumbs. First crumbs get the quirk-dependent CSS class, middle crumbs
 * become hidden items behind an ellipsis item, and last crumbs become plain items. A crumb backed
 * by a properties document is rendered through the compiled label and tooltip templates; any other
 * crumb is rendered from the breadcrumb's own title, tooltip and target. All output goes into one
 * shared buffer.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display.breadcrumbs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderTemplate;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderingTemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlToText;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

class BreadcrumbRenderer
{
  // ********************************* Fields ************************************

  private final BootstrapManager bootstrapManager;

  private final PropertiesDocumentCreator fetcher;

  private final Configuration configuration;

  /**
   * Compiled once in the constructor and reused for every document-backed crumb of the trail.
   */
  private final RenderTemplate labelTemplate;

  private final RenderTemplate tooltipTemplate;

  private final HtmlToText htmlToText = new HtmlToText(true);

  /**
   * Shared by every render helper and not cleared between calls, so output from an earlier
   * renderTrail call stays at the start of a later result.
   */
  private final StringBuilder buffer = new StringBuilder(4096);

  private final SelectedPropertyPath.PathContext pathContext;

  // ****************************** Initializer **********************************

  BreadcrumbRenderer(final BootstrapManager bootstrapManager,
      final PropertiesDocumentCreator fetcher,
      final Configuration configuration,
      final SelectedPropertyPath.PathContext pathContext)
  {
    this.bootstrapManager = bootstrapManager;
    this.fetcher = fetcher;
    this.configuration = configuration;
    // Both template sources come from Configuration, which has already replaced blank parameters
    // with localized defaults.
    this.labelTemplate =
        RenderTemplate.compile(configuration.getLabelTemplate());
    this.tooltipTemplate =
        RenderTemplate.compile(configuration.getTooltipTemplate());
    this.pathContext = pathContext;
  }

  // ******************************* Methods *************************************

  String renderTrail(final Breadcrumb start, final Page leafPage)
  {
    final Traverser traverser =
        new Traverser(fetcher, configuration, start, leafPage);
    // An empty trail yields an empty string rather than an empty div and list.
    if (traverser.isEmpty())
    {
      return "";
    }

    // Must run before any item is appended so the opening div and ol come first; finalizeBuffer
    // closes both.
    initBuffer();

    final SpaceAdminConsole console = configuration.getConsole();
    final BreadcrumbQuirkMode.AddFirstNode firstNodeQuirkMode =
        BreadcrumbQuirkMode.getAddFirstQuirkMode(console);
    // In quirk mode an extra empty item with class "first" goes first, and the real first crumbs
    // then get "projectdoc-first" instead of "first".
    firstNodeQuirkMode.fixFirstNodeIssue(buffer);

    for (final Traverser.Crumb crumb : traverser.getFirsts())
    {
      buffer.append("    <li class=\"" + firstNodeQuirkMode.getFirstNodeCssClass() + "\">");
      render(crumb);
      buffer.append("</li>");
    }

    // Middle crumbs and the ellipsis are written only when last crumbs also exist.
    if (traverser.hasLasts())
    {
      if (traverser.hasMids())
      {
        // The ellipsis item precedes the hidden middle crumbs, and its title holds the localized
        // show-all label.
        renderEllipsis();

        for (final Traverser.Crumb crumb : traverser.getMids())
        {
          buffer.append("    <li class=\"hidden-crumb\">");
          render(crumb);
          buffer.append("</li>");
        }
      }

      for (final Traverser.Crumb crumb : traverser.getLasts())
      {
        buffer.append("    <li>");
        render(crumb);
        buffer.append("</li>");
      }
    }

    return finalizeBuffer();
  }

  private void render(final Traverser.Crumb crumb)
  {
    // A null document means the crumb has no backing page document, so the plain breadcrumb data
    // is used instead.
    final PropertiesDocument document = crumb.getDocument();
    if (document != null)
    {
      renderElement(document);
    }
    else
    {
      renderElement(crumb.getBreadcrumb());
    }
  }

  private void renderEllipsis()
  {
    final String showAllBreadcrumbsLabel =
        configuration
            .getText("de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-breadcrumb-macro.showAllBreadcrumbs");

    buffer.append("    <li id=\"ellipsis\" title=\"")
        .append(showAllBreadcrumbsLabel)
        .append("\"><span><strong>&#8230;</strong></span></li>");
  }

  private void initBuffer()
  {
    // Both ids come from macro parameters, so they are encoded before going into attributes.
    final String breadcrumbSectionId =
        EncodingUtils.encodeHtmlAttributeValue(configuration.getSectionId());
    final String breadcrumbId =
        EncodingUtils.encodeHtmlAttributeValue(configuration.getId());

    buffer.append("<div id=\"").append(breadcrumbSectionId).append("\">\n");
    buffer.append("  <ol id=\"").append(breadcrumbId).append("\">\n");
  }

  private String finalizeBuffer()
  {
    return buffer.append("  </ol>\n</div>").toString();
  }

  /**
   * Writes a span with an optional title attribute that wraps a link to the crumb's target, with
   * the encoded title as the link text.
   */
  private void renderElement(final Breadcrumb breadcrumb)
  {
    buffer.append("<span class=\"\"");
    appendTooltip(breadcrumb.getTooltip());

    buffer.append('>');

    // Prefixes the web-app context path: for example, a context path of "/confluence" and a target
    // of "/display/X/Page" give "/confluence/display/X/Page".
    final String urlPath = getUrlPath(breadcrumb.getTarget());
    buffer.append("<a href=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(urlPath)).append("\">");

    final String title = getTitle(breadcrumb);
    buffer.append(EncodingUtils.encodeHtmlAttributeValue(title)).append("</a>");

    buffer.append("</span>");
  }

  private String getTitle(final Breadcrumb breadcrumb)
  {
    // Prefers the display title; when it is blank, the raw title is treated as a message key and
    // looked up in the user's bundle.
    final String title = breadcrumb.getDisplayTitle();
    if (StringUtils.isNotBlank(title))
    {
      return title;
    }

    return configuration.getText(breadcrumb.getTitle());
  }

  private String getUrlPath(final Page page)
  {
    return getUrlPath(page.getUrlPath());
  }

  private String getUrlPath(final String path)
  {
    return bootstrapManager.getWebAppContextPath() + path;
  }

  /**
   * The label template gets the base context and the context path, while the tooltip template gets
   * only the document's properties; the label is appended as rendered, without encoding.
   */
  private void renderElement(final PropertiesDocument propertiesDocument)
  {
    // A context derived from this document lets the adapter resolve template placeholders against
    // the crumb's own document rather than the page holding the macro.
    final ConversionContext context =
        propertiesDocument.createContext(configuration.getBaseContext());
    final TemplateProperties templateProperties =
        new RenderingTemplatePropertiesAdapter(propertiesDocument, context,
            fetcher, pathContext);

    final String baseUrl = bootstrapManager.getWebAppContextPath();
    final String label =
        labelTemplate.renderToString(configuration.getBaseContext(), baseUrl,
            templateProperties);
    final String tooltip = tooltipTemplate.renderToString(templateProperties);

    buffer.append("<span class=\"\"");
    appendTooltip(tooltip);

    buffer.append('>').append(label).append("</span>");
  }

  /**
   * Gives the context-prefixed URL of the page behind the document, or null when the document has
   * no page.
   */
  @CheckForNull
  private String calcUrlPath(final PropertiesDocument propertiesDocument)
  {
    final Page page = propertiesDocument.getPage();
    if (page != null)
    {
      return getUrlPath(page);
    }

    return null;
  }

  private void appendTooltip(final String tooltip)
  {
    // A blank tooltip adds no title attribute; any other tooltip is reduced from HTML to plain
    // text and then encoded, because template output may contain markup.
    if (StringUtils.isNotBlank(tooltip))
    {
      final String text = htmlToText.toText(tooltip);
      buffer.append(" title=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(text)).append('"');
    }
  }
}
