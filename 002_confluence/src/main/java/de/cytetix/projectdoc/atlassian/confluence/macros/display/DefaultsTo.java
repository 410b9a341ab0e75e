/*
 * Decides how a name list behaves, taking the choice from a macro parameter, then a space
 * property, then a fixed fallback. calcDefaultsTo first checks the deprecated empty-as-none flag,
 * which defaults to true and forces ALL when false. Otherwise a defaults-to value of ancestor
 * yields ANCESTOR. An unset or unknown value falls through to the space property for the property
 * name, and if that is unknown too the result is NONE.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

enum DefaultsTo {
  DEFAULT("default"), //
  NONE("none"), //
  ALL("all"), //
  ANCESTOR("ancestor"), //
  ANCESTOR_PROPERTY("ancestor-property");

  @Deprecated
  private static final String PARAM_EMPTY_AS_NONE = "empty-as-none";

  private static final String PARAM_DEFAULTS_TO = "defaults-to";

  private static final String SP_NAME_LIST_PARAM_DEFAULTS_TO =
      "projectdoc.name-list-macro.param.defaults-to.";

  private final String id;

  private DefaultsTo(final String id) {
    this.id = id;
  }

  /**
   * Unknown ids, null and the literal default all map to DEFAULT, which marks the value as not
   * set; calling equals on the constant's id keeps null from throwing.
   */
  static DefaultsTo fromString(final String id) {
    for (final DefaultsTo current : values()) {
      if (current.id.equals(id)) {
        return current;
      }
    }
    return DEFAULT;
  }

  static DefaultsTo calcDefaultsTo(final Map<String, String> parameters,
      final SpaceAdminConsole console, final String propertyName) {
    final boolean emptyAsNone =
        MacroUtils.getParameterAsBoolean(parameters, PARAM_EMPTY_AS_NONE,
            Boolean.TRUE.toString());
    if (!emptyAsNone) {
      return ALL;
    }

    // ask the macro, then the space, and apply the default none if unset
    final String defaultsToString =
        MacroUtils.getParameter(parameters, PARAM_DEFAULTS_TO, null);
    DefaultsTo defaultsTo = fromString(defaultsToString);
    if (defaultsTo == DEFAULT) {
      // For example, propertyName tags reads the space property
      // projectdoc.name-list-macro.param.defaults-to.tags.
      final String spacePropertyKey =
          SP_NAME_LIST_PARAM_DEFAULTS_TO + propertyName;
      final String spaceDefaultsTo =
          console.getPropertyAsString(spacePropertyKey);
      defaultsTo = DefaultsTo.fromString(spaceDefaultsTo);
      if (defaultsTo == DEFAULT) {
        defaultsTo = DefaultsTo.NONE;
      }
    }
    return defaultsTo;
  }

}
