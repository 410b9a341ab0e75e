/*
 * Loads a page's storage body into a mutable JSoup document, edits its property tables and section
 * macros in place, and writes the result back to the page. A caller gets an instance through
 * from(), which parses the body with a CDATA workaround helper and locates the property tables and
 * section elements once. The add, set, rename, delete, cleanup and section methods then all change
 * that same document. Nothing is persisted until storePageTo is called; it serializes the
 * document, decodes it with the same helper and hands it to a store helper, unless the metadata
 * marks a dry run.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertyControlChangeSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.property.PropertyLineHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.persistence.StorePageHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.CdataWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Manipulates pages using a convenient API.
 *
 */
public class PageManipulator
{
  // ********************************* Fields *********************************

  /**
   * The page provided initially.
   */
  private final Page originalPage;

  /**
   * Additional information about the manipulation and storing.
   */
  private final Metadata metadata;

  /**
   * The page XML mutable for current changes.
   */
  private final Document document;

  /**
   * Kept from parsing so that storePageTo can build its output buffer and decode the serialized
   * nodes with the same instance that produced the document.
   */
  private final CdataWorkaround cdataEscaped;

  /**
   * Collection of elements related to the properties macros.
   */
  private final PageManipulatorPropertiesSet propertiesSet;

  /**
   * Collection of elements related to the section macro.
   * <p>
   * Will contain elements that have an <code>'ac:name'</code> attribute with the
   * value <code>'projectdoc-section'</code>.
   * </p>
   */
  private final Elements sectionElements;

  // ****************************** Inner Classes *****************************

  public static final class Metadata
  {
    /**
     * <code>true</code> if modifications will be stored by creating a new
     * version.
     */
    private final boolean createNewVersion;

    /**
     * An optional comment for storing the new version.
     */
    private final String comment;

    /**
     * <code>true</code> if changes are not to be persisted.
     */
    private final boolean dryRun;

    // ****************************** Initialization ****************************

    public Metadata()
    {
      // Defaults: store as a new version, with no version comment, and persist the changes.
      this(Boolean.valueOf(true), null, false);
    }

    public Metadata(final Boolean createNewVersion, final String comment)
    {
      this(createNewVersion, comment, false);
    }

    public Metadata(final Boolean createNewVersion, final String comment,
        final boolean dryRun)
    {
      // A null flag is treated as true, so passing null gives the same new-version behaviour as
      // the no-argument constructor.
      this.createNewVersion =
          createNewVersion == null ? true : createNewVersion.booleanValue();
      this.comment = comment;
      this.dryRun = dryRun;
    }
  }

  // ****************************** Initialization ****************************

  private PageManipulator(final Page page, final Metadata metadata,
      final Document document, final CdataWorkaround cdataEscaped)
  {
    this.originalPage = page;
    this.metadata = metadata;

    this.document = document;
    this.cdataEscaped = cdataEscaped;

    // Both lookups run once against the parsed document. Later edits are not found again, except
    // that applySection keeps sectionElements up to date for the elements it inserts by matching.
    this.propertiesSet = new PageManipulatorPropertiesSet(document);
    this.sectionElements = locateSections(document);
  }

  // ********************************* Methods ********************************

  private Elements locateSections(final Document document)
  {
    // The returned list is a working list: applySection drops detached matches from it and appends
    // newly inserted elements.
    final Elements elements = document.getElementsByAttributeValue("ac:name", //
        "projectdoc-section");
    return elements;
  }

  public static PageManipulator from(final Page page)
  {
    final Metadata metadata = new Metadata();
    return from(page, metadata);
  }

  public static PageManipulator from(final Page page, final Metadata metadata)
  {
    final String body = page.getBodyAsString();

    if (ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.isDebugEnabled())
    {
      ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.debug(
          "Parsing for page manipulator with JSoup (CDATA): {} characters",
          body.length());
    }
    // The body is parsed through the workaround helper rather than by JSoup directly, and the
    // helper is retained so storing can reverse its encoding.
    final CdataWorkaround cdataEscaped = new CdataWorkaround(body, false);
    final Document document = cdataEscaped.parse();
    final PageManipulator instance =
        new PageManipulator(page, metadata, document, cdataEscaped);
    return instance;
  }

  public Page getOriginalPage()
  {
    return originalPage;
  }

  /**
   * Stores the changes to the page.
   *
   * @param pageManager
   *          the page manager to make changes for the page.
   */
  public void storePageTo(final PageManager pageManager)
  {
    // Dry runs return before a store helper is built; the overload below checks the flag again for
    // callers that pass their own helper.
    if (!metadata.dryRun)
    {
      final StorePageHelper store = new StorePageHelper(pageManager);
      storePageTo(store);
    }
  }

  /**
   * Stores the changes to the page.
   *
   * @param store
   *          the helper to store the changes for the page.
   */
  public void storePageTo(final StorePageHelper store)
  {
    if (!metadata.dryRun)
    {
      // Each child node of the element from JSoupUtils.getRootElement is serialized in order into
      // the helper's buffer, then the buffer is decoded into the storage string.
      final Element htmlBody = JSoupUtils.getRootElement(document);
      final StringBuilder buffer = cdataEscaped.createBuffer();
      for (final Node child : htmlBody.childNodes())
      {
        buffer.append(child.toString());
      }
      final String unescaped = cdataEscaped.decode(buffer);

      // The modification captures the decoded body. A null or blank comment leaves the page's
      // version comment as it is. toString returns the body.
      final Modification<Page> modification = new Modification<Page>()
      {
        @Override
        public void modify(final Page content)
        {
          content.setBodyAsString(unescaped);
          if (StringUtils.isNotBlank(metadata.comment))
          {
            content.setVersionComment(metadata.comment);
          }
        }

        @Override
        public String toString()
        {
          return unescaped;
        }
      };

      // The flag chooses between storing a new version and updating the page within its current
      // version.
      if (metadata.createNewVersion)
      {
        store.storePage(originalPage, modification);
      }
      else
      {
        store.updatePageInVersion(originalPage, modification);
      }
    }
  }

  public boolean hasPropertiesTable()
  {
    return propertiesSet.hasPropertiesTable();
  }

  //******************************* Property *************************************

  public void addProperty(final PropertyLocator locator, final String key,
      final String value) throws IllegalStateException
  {
    // Passes empty controls, which calcSpecification parses according to the locator's position.
    addProperty(locator, key, value, "");
  }

  public void addProperty(final String key, final String value)
      throws IllegalStateException
  {
    final PropertyLocator locator = new PropertyLocator(key);
    addProperty(locator, key, value, "");
  }

  public void addProperty(final String key, final String value,
      final String controls) throws IllegalStateException
  {
    final PropertyLocator locator = new PropertyLocator(key);
    addProperty(locator, key, value, controls);
  }

  public boolean addProperty(final PropertyLocator locator, final String key,
      final String value, final String controls) throws IllegalStateException
  {
    // Controls are parsed according to the locator's position (delete, replace or add); see
    // calcSpecification.
    final PropertyControlChangeSpecification specification =
        calcSpecification(locator, controls);
    return applyProperty(locator, key, value, specification,
        /* verbatim */ false);
  }

  public boolean addProperty(final PropertyLocator locator, final String key,
      final String value,
      final PropertyControlChangeSpecification controls)
      throws IllegalStateException
  {
    return applyProperty(locator, key, value, controls, /* verbatim */ false);
  }

  public boolean addPropertyVerbatim(final PropertyLocator locator,
      final String key, final String verbatimValue, final String controls)
      throws IllegalStateException
  {
    final PropertyControlChangeSpecification specification =
        calcSpecification(locator, controls);
    return applyProperty(locator, key, verbatimValue, specification,
        /* verbatim */ true);
  }

  private boolean applyProperty(final PropertyLocator locator, final String key,
      final String value, final PropertyControlChangeSpecification controls,
      final boolean verbatim)
  {
    // Either the main marker table or at least one supplier macro must exist; otherwise the
    // exception names the key, value and controls.
    if (!propertiesSet.hasPropertiesTable())
    {
      throw new IllegalStateException(String.format(
          "Cannot add '%s' with value '%s' and controls '%s' to document"
              + " since properties table is missing.",
          key, value, controls));
    }

    // One handler is shared by every table attempt below, and a failed attempt clears it before
    // the next one.
    final PropertyLineHandler propertyLineHandler = new PropertyLineHandler(
        document, key, value, controls, verbatim);
    // Supplier tables are tried with this derived locator. The main table at the end gets the
    // locator as passed in.
    final PropertyLocator filteredLocator =
        PropertyLocator.filterReplaceToReplaceToAdd(locator);

    // Supplier tables are tried in document order, and the first one that accepts the line ends
    // the method with true. A supplier table is therefore preferred over the main table.
    for (final PageManipulatorPropertiesSet.SupplierTable table : propertiesSet
        .getSupplierTables())
    {
      final Element propertiesTableElement =
          table.getPropertiesTableElement();
      final boolean applied = filteredLocator.insertRelativeTo(
          propertiesTableElement, propertyLineHandler);
      if (applied)
      {
        return true;
      }
      else
      {
        // Clears the handler so the next table's attempt starts from the same handler state.
        propertyLineHandler.clear();
      }
    }

    // If no supplier table took the line, the main properties table is tried with the original
    // locator, and its result is returned.
    final Element propertiesTableElement =
        propertiesSet.getPropertiesTableElement();
    return locator.insertRelativeTo(propertiesTableElement,
        propertyLineHandler);
  }

  public boolean setProperty(final PropertyLocator locator, final String key,
      final String value, final PropertyControlChangeSpecification controls)
      throws IllegalStateException
  {
    // Behaves the same as addProperty with a ready specification; the locator's position decides
    // what the handler does to the row.
    return applyProperty(locator, key, value, controls, /* verbatim */ false);
  }

  public boolean setPropertyVerbatim(final PropertyLocator locator,
      final String key, final String verbatimValue, final String controls)
      throws IllegalStateException
  {
    final PropertyControlChangeSpecification specification =
        calcSpecification(locator, controls);
    return applyProperty(locator, key, verbatimValue, specification,
        /* verbatim */ true);
  }

  private static PropertyControlChangeSpecification calcSpecification(
      final PropertyLocator locator, final String controls)
  {
    // For example, a DELETE_VALUES locator parses the controls as values to remove and
    // REPLACE_VALUES parses them as replacements. Every other position parses them as additions.
    switch (locator.getPosition())
    {
      case DELETE_VALUES:
        return PropertyControlChangeSpecification.fromStringRemove(controls);

      case REPLACE_VALUES:
        return PropertyControlChangeSpecification.fromStringReplace(controls);

      default:
        return PropertyControlChangeSpecification.fromStringAdd(controls);
    }
  }

  // *********************************** Section ********************************

  public boolean removeSection(final Section section)
  {
    // Only the first matching section is detached from the document, and the method then reports
    // true; false means no section matched.
    for (final Element sectionElement : sectionElements)
    {
      if (section.matches(sectionElement))
      {
        sectionElement.remove();
        return true;
      }
    }

    return false;
  }

  public boolean applySection(final Section section)
  {
    switch (section.getPosition())
    {
      case FIRST:
      {
        // FIRST anchors on the first known section, or on the properties marker macro when the
        // page has no sections. If neither exists, the switch falls through to return false.
        final Element first = sectionElements.isEmpty()
            ? propertiesSet.getPropertiesTableMacroElement()
            : sectionElements.first();
        if (first != null)
        {
          section.insertRelativeTo(first);
          return true;
        }
        break;
      }
      case LAST:
      case ANY:
      {
        // LAST and ANY share this branch: the anchor is the last section, else the properties
        // marker macro. As with FIRST, the inserted element is not added to sectionElements.
        final Element last = sectionElements.isEmpty()
            ? propertiesSet.getPropertiesTableMacroElement()
            : sectionElements.last();
        if (last != null)
        {
          section.insertRelativeTo(last);
          return true;
        }
        break;
      }

      default:
      {
        // Other positions anchor on the first section that the section matches. An explicit
        // iterator lets a matched element be removed from the list during the loop.
        for (final Iterator<Element> i = sectionElements.iterator();
            i.hasNext();)
        {
          final Element sectionElement = i.next();
          if (section.matches(sectionElement))
          {
            final Element newElement = section.insertRelativeTo(sectionElement);
            // If insertion left the matched element without a parent, it is dropped from the list.
            // A non-null new element is appended so later calls in this instance can match it.
            if (sectionElement.parent() == null)
            {
              i.remove();
            }
            if (newElement != null)
            {
              sectionElements.add(newElement);
            }
            // A match returns true even when insertRelativeTo gave back null.
            return true;
          }
        }
        break;
      }
    }

    return false;
  }

  public void renameSection(final Section section)
  {
    // Only the first matching section is renamed, and no result reports whether any section
    // matched.
    for (final Element sectionElement : sectionElements)
    {
      if (section.matches(sectionElement))
      {
        section.rename(sectionElement);
        break;
      }
    }
  }

  public boolean renameProperty(final String oldKey, final String newKey)
  {
    // Null value and controls leave the row's value and controls cells unchanged, so only the key
    // is renamed.
    return renameProperty(oldKey, newKey, null, null);
  }

  public boolean renameProperty(final String oldKey, final String newKey,
      final String value, final String controls)
  {
    return renameProperty(oldKey, newKey, value, controls,
        /* verbatim */ false);
  }

  public boolean renamePropertyVerbatim(final String oldKey,
      final String newKey, final String value, final String controls)
  {
    return renameProperty(oldKey, newKey, value, controls, /* verbatim */ true);
  }

  private boolean renameProperty(final String oldKey, final String newKey,
      final String value, final String controls, final boolean verbatim)
  {
    // Unlike applyProperty, this checks the main table before the supplier tables; the first table
    // containing the old key wins.
    final Element propertiesTableElement =
        propertiesSet.getPropertiesTableElement();
    boolean applied = renameProperty(oldKey, newKey, value, controls, verbatim,
        propertiesTableElement);
    if (applied)
    {
      return true;
    }

    for (final PageManipulatorPropertiesSet.SupplierTable table : propertiesSet
        .getSupplierTables())
    {
      final Element supplierPropertiesTableElement =
          table.getPropertiesTableElement();
      final boolean supplied = renameProperty(oldKey, newKey, value, controls,
          verbatim, supplierPropertiesTableElement);
      if (supplied)
      {
        return true;
      }
    }

    return false;
  }

  private boolean renameProperty(final String oldKey, final String newKey,
      final String value, final String controls, final boolean verbatim,
      final Element propertiesTableElement)
  {
    if (propertiesTableElement == null)
    {
      return false;
    }

    // Keys are compared exactly against the header cell's text(), which JSoup returns with
    // whitespace normalized.
    final Elements ths = propertiesTableElement.getElementsByTag("th");
    for (final Element th : ths)
    {
      if (oldKey.equals(th.text()))
      {
        // The key is renamed even if insert then rejects the row shape, because insert's result is
        // ignored and true is still returned.
        th.text(newKey);
        insert(th, value, controls, verbatim);

        return true;
      }
    }

    return false;
  }

  private boolean insert(final Element th, final String value,
      final String controls, final boolean verbatim)
  {
    // The row must be exactly th, td, td: the first sibling is the value cell and the second is
    // the controls cell. Any other shape leaves both cells untouched.
    final Elements siblings = th.siblingElements();

    if (siblings.size() != 2)
    {
      return false;
    }

    final Element valueTd = siblings.get(0);
    if (!"td".equals(valueTd.tagName()))
    {
      return false;
    }

    final Element controlsTd = siblings.get(1);
    if (!"td".equals(controlsTd.tagName()))
    {
      return false;
    }

    if (value != null)
    {
      if (verbatim)
      {
        // Verbatim values are parsed as HTML into the cell. Otherwise the value is set as text, so
        // any markup in it appears literally.
        valueTd.html(value);
      }
      else
      {
        valueTd.text(value);
      }
    }
    if (controls != null)
    {
      controlsTd.text(controls);
    }

    return true;
  }

  public boolean deleteProperty(final String key)
  {
    // The search order is the same as for renaming: the main table first, then supplier tables.
    // Only the first row with the key is removed.
    final Element propertiesTableElement =
        propertiesSet.getPropertiesTableElement();
    boolean applied = deleteProperty(key, propertiesTableElement);
    if (applied)
    {
      return true;
    }

    for (final PageManipulatorPropertiesSet.SupplierTable table : propertiesSet
        .getSupplierTables())
    {
      final Element supplierPropertiesTableElement =
          table.getPropertiesTableElement();
      final boolean supplied =
          deleteProperty(key, supplierPropertiesTableElement);
      if (supplied)
      {
        return true;
      }
    }

    return false;
  }

  private boolean deleteProperty(final String key,
      final Element propertiesTableElement)
  {
    if (propertiesTableElement == null)
    {
      return false;
    }

    final Elements ths = propertiesTableElement.getElementsByTag("th");
    for (final Element th : ths)
    {
      if (key.equals(th.text()))
      {
        // Removes the whole row (the header cell's parent), not just the header cell.
        th.parent().remove();
        return true;
      }
    }

    return false;
  }

  // ********************************* Clean up *******************************

  public PropertyCleanerReport cleanup(
      final Collection<String> propertyNames,
      final Collection<String> htmlElements)
  {
    // One cleaner visits the supplier tables first and the main table last, so the returned report
    // covers all of them.
    final PropertyCleaner cleaner =
        new PropertyCleaner(originalPage, propertyNames, htmlElements);

    for (final PageManipulatorPropertiesSet.SupplierTable table : propertiesSet
        .getSupplierTables())
    {
      final Element propertiesTableElement =
          table.getPropertiesTableElement();
      cleaner.cleanProperties(propertiesTableElement);
    }

    cleaner.cleanProperties(propertiesSet.getPropertiesTableElement());

    return cleaner.getReport();
  }
}
