package de.cytetix.projectdoc.atlassian.confluence.macros.dl;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupConfigurator;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reads the first table body in the macro body: the first cell of each row is the term, the
 * other cells are its definitions. Rows without data cells are header rows and are skipped.
 */
public final class TableParser
{
  // ********************************* Fields *********************************

  private final ListBuilder builder;

  // ****************************** Constructors ******************************

  public TableParser(final ListBuilder builder)
  {
    this.builder = builder;
  }

  // ****************************** Methods ***********************************

  public void parse(final String pageBody)
  {
    final Document document = Jsoup.parse(pageBody);
    JSoupConfigurator.configureHtmlParsing(document);

    // Only the first table body counts; further tables are ignored, and without one nothing is
    // added.
    final Element rootElement = document.select("table > tbody").first();
    if (rootElement == null)
    {
      return;
    }

    // Direct rows only, so rows of a table nested in a cell are not read as terms.
    for (final Element rowElement : rootElement.select("> tr"))
    {
      final Elements cells = rowElement.children();
      // True if any child is a data cell, so a row with a header-cell term and data-cell
      // definitions is still read; only rows without data cells are skipped.
      if (!cells.is("td"))
      {
        continue;
      }

      final String term = JSoupUtils.getInnerHtml(cells.first());
      final List<String> datas = new ArrayList<String>(cells.size());
      for (int i = 1; i < cells.size(); i++)
      {
        datas.add(JSoupUtils.getInnerHtml(cells.get(i)));
      }

      // A term with no further cells is added without definitions.
      if (datas.isEmpty())
      {
        builder.addDefinition(term);
      }
      else
      {
        builder.addDefinitions(term, datas);
      }
    }
  }
}
