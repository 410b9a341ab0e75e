/*
 * Appends the space's configured autocomplete where clause to a caller's where string. The clause
 * is read from the projectdoc.autocomplete.activeConstraint property of the space admin console. A
 * blank property, or the value #none compared trimmed and ignoring case, adds nothing.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;

import org.apache.commons.lang3.StringUtils;

final class AutocompleteConstraints {

  private static final String AUTOCOMPLETE_ACTIVE_CONSTRAINT =
      "projectdoc.autocomplete.activeConstraint";

  private static final String NO_ACTIVE_CONSTRAINT = "#none";

  private final SpaceAdminConsole console;

  AutocompleteConstraints(final I18NBean i18n,
      final SpaceAdminConsole console) {
    this.console = console;
  }

  public String appendAutocompleteConstraints(final String where) {
    final String activeConstraint = createActiveConstraint();
    if (StringUtils.isBlank(activeConstraint)) {
      return where;
    }

    if (StringUtils.isBlank(where)) {
      return activeConstraint;
    }

    // Example: where "a = b" and constraint "c = d" give "a = b AND (c = d)"; the parentheses keep
    // an OR inside the constraint from mixing with the caller's clause.
    return where + " AND (" + activeConstraint + ')';
  }

  private String createActiveConstraint() {
    final String userWhere = console.getPropertyAsString(
        AUTOCOMPLETE_ACTIVE_CONSTRAINT);
    if (StringUtils.isNotBlank(userWhere)) {
      if (NO_ACTIVE_CONSTRAINT.equalsIgnoreCase(userWhere.trim())) {
        return null;
      }

      // TODO: Do we like to check something?

      return userWhere;
    }

    return null;
  }

}
