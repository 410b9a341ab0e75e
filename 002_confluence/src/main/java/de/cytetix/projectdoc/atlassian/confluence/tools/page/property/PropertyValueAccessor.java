/*
 * Edit operations on a property's value list, with toString rendering the edited value.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page.property;

import java.util.List;

public interface PropertyValueAccessor {
  void remove(List<String> valuesToRemove);

  void merge(List<String> newValues);

  void replace(List<String> newValues);

  @Override
  String toString();
}
