package de.cytetix.projectdoc.atlassian.confluence.tools.page.property;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import org.jsoup.nodes.Element;

/**
 * An accessor to the value of a macro that is used to store the properties
 * value.
 */
public class GenericMacroPropertyValueAccessor
    extends AbstractMacroPropertyValueAccessor {
  // ********************************* Fields *********************************

  /**
   * The name of the macro parameter that stores the data. Can be {@code null}.
   */
  private final String macroParameterName;

  // ****************************** Constructors ******************************

  /**
   * The default constructor to creates and initialize the macro accessor.
   *
   * @param propertyValue
   *          the stored value of the property.
   * @param macroName
   *          the name of the macro marker.
   * @param macroParameterName
   *          the name of the macro parameter that stores the property values.
   * @param valueElement
   *          the new body of the property cell containing the value for this
   *          property.
   * @param macroElement
   *          the macro element to modify when the list of values shall be
   *          replaced.
   */
  private GenericMacroPropertyValueAccessor(final String propertyValue,
      final String macroName, final String macroParameterName,
      final Element valueElement, final Element macroElement) {
    // The parent splits propertyValue on commas, so a parameter text like "a, b" becomes the list
    // of values.
    super(propertyValue, macroName, valueElement, macroElement);
    this.macroParameterName = macroParameterName;
  }

  /**
   * Creates an accessor based on the macro with name {@code macroName} that it
   * expected in the body of the macro.
   *
   * @param body
   *          the body of the property cell.
   * @param macroName
   *          the name of the macro to generate the accessor for.
   * @return the property accessor or {@code null} if the value element did not
   *         contain a macro with the denoted name.
   */
  public static PropertyValueAccessor createAccessor(final Element body,
      final String macroName) {
    // A null parameter name makes the value be read from and written to the macro body.
    return createAccessor(body, macroName, null);
  }

  /**
   * Creates an accessor based on the macro with name {@code macroName}.
   *
   * @param valueElement
   *          the new body of the property cell containing the value for this
   *          property.
   * @param macroName
   *          the name of the macro to generate the accessor for.
   * @param parameterName
   *          the name of the parameter where the data is expected. If
   *          {@code null} the value is expected in the body of the macro.
   * @return the property accessor or {@code null} if the value element did not
   *         contain a macro with the denoted name.
   */
  public static PropertyValueAccessor createAccessor(final Element valueElement,
      final String macroName, final String parameterName) {
    final Element macroElement = fetchMacro(macroName, valueElement);
    if (macroElement == null) {
      return null;
    }

    // May append a new empty parameter or body to the macro, so the document is changed even
    // before any value is edited.
    final Element listElement = getValueElement(parameterName, macroElement);

    // Only the element's own text is read; text inside nested child elements is not part of the
    // value.
    final String propertyListValue = listElement.ownText();

    return new GenericMacroPropertyValueAccessor(propertyListValue, macroName,
        parameterName, valueElement, macroElement);
  }

  /**
   * Finds the element with the value as text or creates a new one of none is
   * available.
   *
   * @param parameterName
   *          the name of the parameter where the data is expected. If
   *          {@code null} the value is expected in the body of the macro.
   * @param macroElement
   *          the macro that stores the property value.
   * @return the element that stores the value as text.
   */
  private static Element getValueElement(final String parameterName,
      final Element macroElement) {
    Element listElement;
    if (parameterName != null) {
      listElement = getMacroParameter(macroElement, parameterName);
      if (listElement == null) {
        // A missing parameter is created empty, which yields an empty value list instead of a
        // failure.
        listElement = macroElement.appendElement("ac:parameter");
        listElement.attr("ac:name", parameterName);
      }
    } else {
      // Lookup uses ac:plain-text-body, but the created fallback is named ac:body, so a later
      // lookup will not find the element created here and creates another one.
      listElement = getMacroBody(macroElement);
      if (listElement == null) {
        listElement = macroElement.appendElement("ac:body");
      }
    }
    return listElement;
  }

  // ******************************* Overrides ********************************
  /**
   * Updates the macro marker with the new values stored in the instance field
   * {@code values}.
   */
  @Override
  protected void updateMacro() {
    // Looks the element up again instead of caching it, so the value is written wherever the macro
    // currently keeps it.
    final Element macroParam =
        getValueElement(macroParameterName, macroElement);

    final String valueList = Utils.toCommaList(values);
    // text replaces all children of the element with the comma list, escaped as plain text.
    macroParam.text(valueList);
  }
}
