package de.cytetix.projectdoc.atlassian.confluence.tools.page.property;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * An accessor to the value of a macro that is used to store the properties
 * value.
 */
public abstract class AbstractMacroPropertyValueAccessor
    extends AbstractPropertyValueAccessor {
  // ********************************* Fields *********************************

  /**
   * The element that is the new body of the property's table cell containing
   * the value.
   */
  private final Element valueElement;

  /**
   * The macro that stores the data.
   */
  protected final String macroName;

  /**
   * The macro element with the XHtml data for the properties value.
   */
  protected final Element macroElement;

  // ****************************** Constructors ******************************

  /**
   * The default constructor to creates and initialize the macro accessor.
   *
   * @param propertyValue
   *          the stored value of the property.
   * @param macroName
   *          the name of the macro marker.
   * @param valueElement
   *          the new body of the property cell containing the value for this
   *          property.
   * @param macroElement
   *          the macro element to modify when the list of values shall be
   *          replaced.
   */
  protected AbstractMacroPropertyValueAccessor(final String propertyValue,
      final String macroName, final Element valueElement,
      final Element macroElement) {
    // The property value is split on commas into the mutable list that the inherited remove, merge
    // and replace operations edit.
    super(Utils.splitByCommaToList(propertyValue));
    this.macroName = macroName;
    this.valueElement = valueElement;
    this.macroElement = macroElement;
  }

  // ****************************** Helper Methods ****************************

  /**
   * Finds a macro with a particular name.
   *
   * @param macroName
   *          the name of the macro to find in the DOM tree.
   * @param valueElement
   *          the DOM element to search for the macro.
   * @return the macro or {@code null} if none is as a child of the given DOM
   *         element.
   */
  protected static Element fetchMacro(final String macroName,
      final Element valueElement) {
    final Elements macros =
        valueElement.getElementsByTag("ac:structured-macro");
    // Only a single macro counts; if the cell holds two or more macros, or none, the result is
    // null even when one of them has the requested name.
    if (macros.size() == 1) {
      final Element macro = macros.first();
      if (macroName.equals(macro.attr("ac:name"))) {
        return macro;
      }
    }

    return null;
  }

  /**
   * Finds a parameter of a macro.
   *
   * @param macroElement
   *          the macro to get the parameter from.
   * @param macroParameterName
   *          the name of the parameter.
   * @return the top level element of the parameter or {@code null}.
   */
  protected static Element getMacroParameter(final Element macroElement,
      final String macroParameterName) {
    // The search covers all descendants, so the first element anywhere below the macro whose
    // ac:name equals the parameter name is returned, not only a direct parameter child.
    final Elements parameters =
        macroElement.getElementsByAttributeValue("ac:name", macroParameterName);
    final Element macroParam = parameters.first();
    return macroParam;
  }

  /**
   * Finds the body of a macro.
   *
   * @param macroElement
   *          the macro to get the body from.
   * @return the body element of the macro or {@code null}.
   */
  protected static Element getMacroBody(final Element macroElement) {
    // Only ac:plain-text-body is looked for; a macro without one yields null.
    final Elements bodys = macroElement.getElementsByTag("ac:plain-text-body");
    final Element macroParam = bodys.first();
    return macroParam;
  }

  // ******************************* Overrides ********************************

  /**
   * Updates the macro marker with the new values stored in the instance field
   * {@code values}.
   */
  protected abstract void updateMacro();

  /**
   * First updates the macro with the current values using
   * {@link #updateMacro()} and then returns the XHtml representation of the
   * field {@code valueElement}.
   * <p>
   * Note: The value element is automatically adjusted by the updating the macro
   * as it only contains a reference to the underlying macro element.
   * </p>
   *
   * @return the XHtml for the new output.
   */
  @Override
  public String toString() {
    // The macro must be rewritten before serializing, because valueElement contains macroElement
    // and its html would otherwise show the old values.
    updateMacro();
    return valueElement.html();
  }
}
