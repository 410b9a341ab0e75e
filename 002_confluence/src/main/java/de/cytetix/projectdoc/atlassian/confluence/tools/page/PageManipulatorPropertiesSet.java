/*
 * Locates, once per parsed page, the property tables that PageManipulator edits. These are the
 * main table inside the first 'projectdoc-properties-marker' macro and one table for each
 * 'projectdoc-properties-supplier-macro'. Each table is taken as the first tbody inside its macro,
 * so rows are looked up and inserted at tbody level. All lookups happen in the constructor, and
 * later document changes are not reflected.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

final class PageManipulatorPropertiesSet
{
  // *********************************** Inner Class ******************************

  static final class SupplierTable
  {
    private final Element propertiesTableMacroElement;
    /**
     * Null when the supplier macro contains no tbody.
     */
    private final Element propertiesTableElement;

    private SupplierTable(final Element propertiesTableMacroElement,
        final Element propertiesTableElement)
    {
      this.propertiesTableMacroElement = propertiesTableMacroElement;
      this.propertiesTableElement = propertiesTableElement;
    }

    Element getPropertiesTableMacroElement()
    {
      return propertiesTableMacroElement;
    }

    Element getPropertiesTableElement()
    {
      return propertiesTableElement;
    }
  }

  // ********************************* Fields *********************************

  private final Element propertiesTableMacroElement;

  private final Element propertiesTableElement;

  private final List<SupplierTable> supplierTables;

  // ****************************** Initialization ****************************

  public PageManipulatorPropertiesSet(final Document document)
  {
    this.propertiesTableMacroElement = locatePropertiesMacro(document);
    this.propertiesTableElement =
        locatePropertiesTable(propertiesTableMacroElement);
    this.supplierTables = createSupplierTables(document);
  }

  // ********************************* Methods ********************************

  private Element locatePropertiesMacro(final Document document)
  {
    final Elements elements = document.getElementsByAttributeValue("ac:name", //
        "projectdoc-properties-marker");

    // Only the first marker macro is used; null means the page has none.
    final Element macro = elements.first();
    return macro;
  }

  private static Element locatePropertiesTable(final Element macro)
  {
    if (macro == null)
    {
      return null;
    }

    // Returns the first tbody anywhere inside the macro, or null when there is none, so callers
    // must handle a null table.
    final Element tableBody = macro.getElementsByTag("tbody").first();
    return tableBody;
  }

  private static List<SupplierTable> createSupplierTables(
      final Document document)
  {
    final List<SupplierTable> supplierTables = new ArrayList<SupplierTable>();

    final Elements elements = document.getElementsByAttributeValue("ac:name", //
        "projectdoc-properties-supplier-macro");

    for (final Element macroElement : elements)
    {
      final Element tableElement = locatePropertiesTable(macroElement);
      // A supplier is kept even without a tbody, so list entries may carry a null table element.
      final SupplierTable table =
          new SupplierTable(macroElement, tableElement);
      supplierTables.add(table);
    }

    return supplierTables;
  }

  boolean hasPropertiesTable()
  {
    // True when the main table exists or any supplier macro was found, even if that supplier has
    // no tbody.
    return propertiesTableElement != null || !supplierTables.isEmpty();
  }

  Element getPropertiesTableElement()
  {
    return propertiesTableElement;
  }

  Element getPropertiesTableMacroElement()
  {
    return propertiesTableMacroElement;
  }

  List<SupplierTable> getSupplierTables()
  {
    return supplierTables;
  }
}
