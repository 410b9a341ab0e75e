/*
 * Writes one document property into a shared buffer, either as a table row (th and td) or as a
 * definition-list pair (dt and dd). The header cell is left out when the controller suppresses
 * table headings. The value cell gets CSS selectors from the property name and value. When a
 * rendered value exists, the cell also gets the already rendered content, wrapped in a value div
 * unless it is a section. That content is linked either to the transcluded document or, for the
 * doctype property, to the doctype homepage.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragment;

import com.atlassian.confluence.setup.BootstrapManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.home.DoctypeHomepageService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplaySectionContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlLink;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

final class PropertiesRenderer
{
  /**
   * Chooses between tr/th/td and dt/dd markup for every row.
   */
  private final boolean renderAsTable;

  private final BootstrapManager bootstrapManager;

  private final DoctypeHomepageService doctypeHomepageService;

  private final SpaceAdminConsole console;

  private final DisplaySectionContentHelper.Controller controller;

  private final StringBuilder buffer;

  /**
   * Source of the link URL for properties selected as links.
   */
  private final PropertiesDocument transcludedDocument;

  /**
   * Name of the doctype property; a property with this name links to its doctype homepage.
   */
  private final String doctypeName;

  PropertiesRenderer(final BootstrapManager bootstrapManager,
      final DoctypeHomepageService doctypeHomepageService,
      final SpaceAdminConsole console,
      final DisplaySectionContentHelper.Controller controller,
      final StringBuilder buffer,
      final PropertiesDocument transcludedDocument,
      final boolean renderAsTable, final String doctypeName)
  {
    this.bootstrapManager = bootstrapManager;
    this.doctypeHomepageService = doctypeHomepageService;
    this.console = console;
    this.controller = controller;
    this.buffer = buffer;
    this.transcludedDocument = transcludedDocument;
    this.renderAsTable = renderAsTable;
    this.doctypeName = doctypeName;
  }

  /**
   * The header text is HTML-encoded, but the content is appended as given, so the caller passes
   * ready HTML. Column 0 of cssInfo styles the header cell and column 1 styles the value cell.
   */
  void renderRow(final SelectedProperty selectedProperty,
      final DocumentProperty documentProperty, final String content,
      final boolean isSection, final String propertyName, final String header,
      final TableHelper.CssInfo cssInfo)
  {
    if (renderAsTable)
    {
      buffer.append("  <tr>");
    }

    if (!controller.suppressTableHeading)
    {
      if (renderAsTable)
      {
        buffer.append("\n    <th class=\"confluenceTh");
        appendCssClassValue(propertyName);
        buffer.append('\"');
        cssInfo.appendColumnStyle(buffer, 0);
        buffer.append('>').append(EncodingUtils.htmlEncode(header))
            .append("</th>");
      }
      else
      {
        buffer.append("\n    <dt class=\"");
        appendCssClassValue(propertyName);
        buffer.append("\">").append(EncodingUtils.htmlEncode(header))
            .append("</dt>");
      }
    }

    if (renderAsTable)
    {
      buffer
          .append("\n    <td class=\"confluenceTd pd-document-property-value-cell");
      DisplayContentHelper.appendCssSelector(buffer, propertyName,
          documentProperty.getValue());
      buffer.append('\"');
      cssInfo.appendColumnStyle(buffer, 1);
      buffer.append('>');
    }
    else
    {
      buffer
          .append("\n    <dd class=\"pd-document-property-value-cell");
      DisplayContentHelper.appendCssSelector(buffer, propertyName,
          documentProperty.getValue());
      buffer.append("\">");
    }

    // Without a normalized rendered value the cell stays empty but is still opened and closed, so
    // the row structure is kept.
    if (documentProperty.getNormalizedRenderedValue() != null)
    {
      // Section content skips the value div wrapper.
      if (!isSection)
      {
        buffer
            .append("\n    <div class=\"pd-document-property-value\">");
      }

      if (selectedProperty.isLink())
      {
        final String url = bootstrapManager.getWebAppContextPath()
            + transcludedDocument.getUrlPath();
        buffer.append("\n    <a href=\"" + url + "\">");
        buffer.append(content);
        buffer.append("</a>");
      }
      else if (this.doctypeName.equals(propertyName))
      {
        final HtmlLink link = doctypeHomepageService
            .createDoctypeHomepageLink(console, content);
        // Falls back to plain content when the service returns no link or a link without a URL.
        buffer.append(link != null && link.getUrl() != null
            ? "<a href=\"" + link.getUrl() + "\">" + content + "</a>"
            : content);
      }
      else
      {
        buffer.append(content);
      }

      if (!isSection)
      {
        buffer.append("\n    </div>");
      }
    }

    if (renderAsTable)
    {
      buffer.append("</td>");
    }
    else
    {
      buffer.append("</dd>");
    }

    // The row is closed only in table mode; list mode writes no wrapper around the pair.
    if (renderAsTable)
    {
      buffer.append("\n  </tr>");
    }
  }

  private void appendCssClassValue(final String propertyName)
  {
    DisplayContentHelper.appendCssSelector(buffer, propertyName);
  }

}
