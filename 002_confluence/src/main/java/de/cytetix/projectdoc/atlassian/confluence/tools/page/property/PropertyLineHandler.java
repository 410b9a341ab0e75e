package de.cytetix.projectdoc.atlassian.confluence.tools.page.property;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertyControlChangeSpecification;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyControls;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator.Position;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator.PropertyRef;

import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Handles the creation of the {@code tr} elements for the new/replaced
 * property.
 */
public final class PropertyLineHandler {
  // ********************************* Fields *********************************

  /**
   * The document holding the properties table.
   */
  private final Document document;

  /**
   * The key of the property to create/replace.
   */
  private final String key;

  /**
   * The value of the property.
   */
  private final String value;

  /**
   * The Java representation of the XHTML control parameters.
   */
  private final PropertyControlChangeSpecification controls;

  /**
   * Indicates if the property value should be added as HTML.
   */
  private final boolean verbatim;

  /**
   * The property with the given key found when calling
   * {@link #findPropertyIn(Element, PropertyRef)}. It will be used to be merged
   * in case of value modifications. Cached to avoid double searching the DOM
   * for property elements.
   */
  private Element propertyElement;

  // ****************************** Constructors ******************************
  /**
   * Creates a new handler for a property definition represented in the property
   * table.
   *
   * @param document
   *          the document holding the properties table.
   * @param key
   *          the key of the property to create/replace.
   * @param value
   *          the value of the property.
   * @param controls
   *          the Java representation of the XHTML control parameters.
   * @param verbatim
   *          {@code true} if the property value should be added as HTML to the
   *          property table, {@code false} if the property values shall not be
   *          treated as HTML code.
   */
  public PropertyLineHandler(final Document document, final String key,
      final String value, final PropertyControlChangeSpecification controls,
      final boolean verbatim) {
    this.document = document;
    this.key = key;
    this.value = value;
    this.controls = controls;
    this.verbatim = verbatim;
  }

  // ************************** Accessors / Mutators **************************

  /**
   * Returns {@code true} if the property contains control parameter
   * specifications.
   *
   * @return {@code true} if the property contains control parameter
   *         specifications, {@code false} otherwise.
   */
  public boolean isSpecification() {
    return controls.isSpecification();
  }

  /**
   * Creates a new self-reference to the denoted property. The self-reference
   * uses the property name to point to this property.
   */
  public PropertyRef createPropertySelfReference() {
    return new PropertyRef(key);
  }

  /**
   * Calls the correct method to create a table line for the property.
   *
   * @param source
   *          the property table to search into. Used only for retrieving
   *          parameter values.
   * @param position
   *          the position of the property in the property table.
   * @param propertyRef
   *          the reference to the old property that will be overwritten.
   *
   * @return the resulting element.
   */
  public Element createTableLine(final Element source,
      final Position position, final PropertyRef propertyRef) {
    // Value level positions edit the existing list; whole property positions keep old controls
    // only when control specifications are given, otherwise a fresh line is built.
    switch (position) {
      case REPLACE_VALUES:
      case MERGE_VALUES:
      case DELETE_VALUES:
        return mergeNewTableLine(source, position, propertyRef);

      case REPLACE:
      case REPLACE_OR_ADD:
      case MERGE:
        if (controls.isSpecification()) {
          return createNewTableLineWithControls(source, position, propertyRef);
        }
        break;
      default:
        break;
    }
    return createNewTableLine();
  }

  /**
   * Creates a new table line representing this property including the
   * parameters for this property.
   *
   * @param source
   *          the table to search into for parameter values.
   * @param position
   *          the position how to handle the update of the existing table that
   *          replaces an old table line.
   * @param propertyRef
   *          the reference to the old property that will be overwritten.
   *
   * @return the table line.
   */
  private Element createNewTableLineWithControls(final Element source,
      final Position position, final PropertyRef propertyRef) {
    // The value cell must come before the controls cell, since extractControls reads the controls
    // as the second td.
    final Element tr = createTrWithTh();

    createValue(tr);

    final Element referencePropertyElement =
        findPropertyIn(source, propertyRef);
    // Without a matching existing line the controls start from nothing and only the specification
    // applies.
    if (referencePropertyElement != null) {
      final Elements sourceTds = referencePropertyElement.getElementsByTag("td");
      final String sourceControls = extractControls(position, sourceTds);
      createControls(tr, sourceControls);
    } else {
      createControls(tr, null);
    }

    return tr;
  }

  /**
   * Creates a new table line representing this property.
   *
   * @return the table line.
   */
  private Element createNewTableLine() {
    final Element tr = createTrWithTh();
    createValue(tr);
    createControls(tr, null);

    return tr;
  }

  /**
   * Creates a new table line for a value to be merged, replace or deleted from
   * the list.
   *
   * @param source
   *          the table to search into for parameter values.
   * @param position
   *          the position how to handle the update of the existing table that
   *          replaces an old table line.
   * @param propertyRef
   *          the reference to the old property that will be overwritten.
   *
   * @return the table line.
   */
  private Element mergeNewTableLine(final Element source,
      final Position position, final PropertyRef propertyRef) {
    final Element tr = createTrWithTh();

    final Element referencePropertyElement =
        findPropertyIn(source, propertyRef);
    if (referencePropertyElement != null) {
      // The value cell is appended before the controls cell so the new row keeps the order value,
      // then controls.
      final Element tdValue = tr.appendElement("td");
      tdValue.attr("class", "confluenceTd");

      final Elements sourceTds = referencePropertyElement.getElementsByTag("td");

      // The first td of the old row is taken as the value cell.
      final Element sourceElement = sourceTds.get(0);
      final String sourceValue = sourceElement.html();
      final EmptyPageBodyHelper emptyPageBodyHelper =
          EmptyPageBodyHelper.createIgnoreAllElements();
      // A cell that only holds empty markup is treated as empty text so that the factory falls
      // back to an empty comma list.
      final String normalizedSourceValue =
          emptyPageBodyHelper.normalizeToEmptyIfEmpty(sourceValue);

      final PropertyValueAccessorFactory factory =
          new PropertyValueAccessorFactory();
      final PropertyValueAccessor accessor =
          factory.createAccessor(normalizedSourceValue);

      // The given value is read as a comma list, e.g. "a, b" gives two values to remove, merge or
      // replace.
      final List<String> newValues = Utils.splitByCommaToList(value);
      if (position == Position.DELETE_VALUES) {
        accessor.remove(newValues);
      } else if (position == Position.MERGE_VALUES) {
        accessor.merge(newValues);
      } else if (position == Position.REPLACE_VALUES) {
        accessor.replace(newValues);
      } else {
        throw new IllegalStateException(
            "Unknown position for merging values into a property: " + position);
      }

      // For macro accessors this also rewrites the macro before its HTML is taken.
      final String newValue = accessor.toString();
      tdValue.html(newValue);

      final String sourceControls = extractControls(position, sourceTds);
      createControls(tr, sourceControls);
    } else {
      // No existing property to edit, so the given value is written as a new line.
      createValue(tr);
      createControls(tr, null);
    }

    return tr;
  }

  /**
   * Returns the text of the old row's second td, which is the controls cell, or null when there is
   * none.
   */
  private String extractControls(final Position position,
      final Elements sourceTds) {
    switch (position) {
      // When specifications are given, control falls through to the next group so that the old
      // controls are kept and then updated.
      case REPLACE:
      case REPLACE_OR_ADD:
        if (!controls.isSpecification()) {
          return null;
        }
      case REPLACE_VALUES:
      case MERGE_VALUES:
      case DELETE_VALUES:
      case MERGE:
        // A row with only a value cell has no controls to carry over.
        if (sourceTds.size() > 1) {
          return sourceTds.get(1).text();
        }

      break;
      default:
        break;
    }

    return null;
  }

  /**
   * Creates the table line representing the property.
   *
   * @return the table line with the key in the {@code <th>} element.
   */
  private Element createTrWithTh() {
    // The key is added as text, so any markup in it is escaped.
    final Element tr = document.createElement("tr");

    final Element th = tr.appendElement("th");
    th.attr("class", "confluenceTh");
    th.appendText(key);

    return tr;
  }

  /**
   * Appends the property value for this property into the given representation
   * of the table line.
   *
   * @param tr
   *          the table line to add the value to as new cell.
   */
  private void createValue(final Element tr) {
    final Element tdValue = createValueTd(tr);

    // Only verbatim values are parsed as HTML; a null value gives an empty cell.
    if (verbatim) {
      tdValue.html(value != null ? value : "");
    } else {
      tdValue.appendText(value);
    }
  }

  /**
   * Creates an appends an empty {@code <td>} element to the given {@code <tr>}
   * element.
   *
   * @param tr
   *          the row for the property representation.
   * @return the appended cell element.
   */
  private Element createValueTd(final Element tr) {
    final Element tdValue = tr.appendElement("td");
    tdValue.attr("class", "confluenceTd");
    return tdValue;
  }

  /**
   * Creates the controls cell in the property table.
   *
   * @param tr
   *          the representation of the table line for the property.
   * @param existingControls
   *          the existing controls that shall be updated and overwritten by the
   *          new ones.
   */
  private void createControls(final Element tr,
      final String existingControls) {
    // Existing controls are parsed first, and the specification overrides them afterwards; a null
    // string starts without existing controls.
    final PropertyControls propertyControls =
        new PropertyControls(existingControls);
    this.controls.applyTo(propertyControls);

    final Element tdControls = createValueTd(tr);
    tdControls.appendText(propertyControls.getControlsAsString());
  }

  /**
   * Finds the table line of the referenced property and caches it.
   *
   * @param propertiesTableElement
   *          the existing properties table to search into for the original
   *          property.
   * @param target
   *          the reference to the property to replace/overwrite.
   * @return the table line of the referenced property or {@code null} if it
   *         was not found or the reference has no name.
   */
  private Element findPropertyIn(final Element propertiesTableElement,
      final PropertyRef target) {
    // Matches rows by the text of their first th, and stores the result so that getPropertyIn can
    // reuse it; a miss clears that stored row.
    if (target != null && target.hasName()) {
      for (final Element tr : propertiesTableElement.getElementsByTag("tr")) {
        final Elements ths = tr.getElementsByTag("th");
        if (!ths.isEmpty()) {
          final Element th = ths.first();
          if (target.hasName(th.text())) {
            propertyElement = tr;
            return tr;
          }
        }
      }
    }

    propertyElement = null;
    return null;
  }

  /**
   * Searches for the denoted property and return the element. The result is
   * cached for later use.
   */
  public Element getPropertyIn(final Element source,
      final PropertyRef propertyRef) {
    // The stored row is returned even if source or propertyRef differ from the earlier search;
    // call clear to force a new search.
    if (propertyElement != null) {
      return propertyElement;
    }

    return findPropertyIn(source, propertyRef);
  }

  public void clear() {
    propertyElement = null;
  }
}
