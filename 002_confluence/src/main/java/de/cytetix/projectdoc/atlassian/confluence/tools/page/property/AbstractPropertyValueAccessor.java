/*
 * Edits a property's values in place as a list by removing, merging or replacing entries;
 * subclasses render the result through toString.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page.property;

import java.util.List;

public abstract class AbstractPropertyValueAccessor
    implements PropertyValueAccessor {
  // ********************************* Fields *********************************

  protected final List<String> values;

  // ****************************** Constructors ******************************

  protected AbstractPropertyValueAccessor(final List<String> values) {
    // Stored without copying, so edits change this list.
    this.values = values;
  }

  // ****************************** Inherited Methods *************************

  @Override
  public void remove(final List<String> valuesToRemove) {
    values.removeAll(valuesToRemove);
  }

  @Override
  public void merge(final List<String> newValues) {
    // Keeps order and skips values already present, input repeats too: [a,b] merged with [b,c,c]
    // gives [a,b,c].
    for (final String newValue : newValues) {
      if (!values.contains(newValue)) {
        values.add(newValue);
      }
    }
  }

  @Override
  public void replace(final List<String> newValues) {
    values.clear();
    values.addAll(newValues);
  }
}
