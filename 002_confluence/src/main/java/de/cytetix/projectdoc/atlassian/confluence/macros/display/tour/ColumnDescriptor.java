/*
 * Describes one table column by its title and CSS style, where the title is either plain text or a
 * template rendered against document properties. The constructor decides once: titles starting
 * with '#' after HTML decoding are parsed as select templates, and other titles are compiled as
 * render templates. A plain title remains only when no template results. Callers then read the
 * title, the template or a plain-text form, and toColumnNames turns a list of descriptors into the
 * property names they need.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display.tour;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.query.SelectTemplateParser;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderTemplate;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.Materializers;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ColumnDescriptor
{
  // ********************************* Fields ************************************

  private final String title;
  /**
   * HTML-decoded text used when no template is rendered; for a parsed '#' title it holds the
   * property's deep link instead.
   */
  private final String titleAsText;
  private final String style;
  /**
   * Set for parsed '#' titles and for titles that compile to a template; null marks a plain title.
   */
  @Nullable
  private final RenderTemplate renderTemplate;

  // **************************** Initialization *********************************

  public ColumnDescriptor(final String title, final String style)
  {
    final String unescapedTitle = EncodingUtils.htmlDecode(title);

    // The '#' prefix selects the select-template syntax. The materializer is normalized before
    // parsing, and a null result falls through to the plain branch.
    final SelectedProperty property = StringUtils.startsWith(unescapedTitle, "#")
        ? SelectTemplateParser.parseTemplate(Materializers.normalizeMaterializer(unescapedTitle))
        : null;
    if (property != null)
    {
      this.renderTemplate = property.getTemplate();
      this.title = null;

      this.titleAsText = property.getDeepLink();
    }
    else
    {
      // The raw, still encoded title is compiled here, while titleAsText keeps the decoded form;
      // title stays set only when compileToNull returned null.
      this.renderTemplate = RenderTemplate.compileToNull(title);
      this.title = renderTemplate != null ? null : title;

      this.titleAsText = unescapedTitle;
    }

    this.style = style;
  }

  // **************************** Accessors **************************************

  public String getTitle()
  {
    return title;
  }

  public String getTitleAsPlainText()
  {
    // Passing null properties skips rendering, so this returns titleAsText.
    return getTitleAsPlainText(null, null, null, null);
  }

  @Nullable
  public RenderTemplate getRenderTemplate()
  {
    return renderTemplate;
  }

  public String getTitleAsPlainText(
      final ConversionContext conversionContext, final I18NBean i18n,
      final String baseUrl, final TemplateProperties templateProperties)
  {
    // Rendering needs both a template and properties; otherwise the stored plain text is returned.
    if (renderTemplate != null && templateProperties != null)
    {
      return renderTemplate.renderToString(conversionContext, i18n, baseUrl,
          templateProperties);
    }
    else
    {
      return titleAsText;
    }
  }

  public String getStyle()
  {
    return style;
  }

  public boolean isTemplate()
  {
    return renderTemplate != null;
  }

  // ******************************** Utilities **********************************

  public static List<String> toColumnNames(
      final List<ColumnDescriptor> columns)
  {
    final List<String> names = new ArrayList<>(columns.size());
    for (final ColumnDescriptor column : columns)
    {
      // Template columns add every placeholder they use instead of a title, so one column may add
      // several names.
      if (column.renderTemplate == null)
      {
        names.add(column.getTitleAsPlainText());
      }
      else
      {
        names.addAll(column.renderTemplate.getPlaceholdersAsSet());
      }
    }

    return names;
  }

  // ******************************* Object Infrastructure ***********************

  @Override
  public String toString()
  {
    return titleAsText + ": " + style;
  }
}
