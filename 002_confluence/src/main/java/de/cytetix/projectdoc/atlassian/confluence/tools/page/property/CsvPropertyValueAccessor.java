package de.cytetix.projectdoc.atlassian.confluence.tools.page.property;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

/**
 * Fallback accessor for plain comma separated text, used when neither a known macro nor an HTML
 * list is found.
 */
public class CsvPropertyValueAccessor extends AbstractPropertyValueAccessor {
  // ****************************** Constructors ******************************

  /**
   * The default constructor to creates and initialize the CSV accessor.
   *
   * @param propertyValue
   *          the stored value of the property.
   */
  private CsvPropertyValueAccessor(final String propertyValue) {
    super(Utils.splitByCommaToList(propertyValue));
  }

  public static PropertyValueAccessor createAccessor(
      final String propertyValue) {
    return new CsvPropertyValueAccessor(propertyValue);
  }

  // ******************************* Overrides ********************************

  @Override
  public String toString() {
    // Writes the edited list back in the same comma separated form it was read from.
    return Utils.toCommaList(values);
  }
}
