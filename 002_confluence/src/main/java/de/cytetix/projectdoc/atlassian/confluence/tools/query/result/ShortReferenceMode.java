package de.cytetix.projectdoc.atlassian.confluence.tools.query.result;

import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Enumeration of how to handle abbreviations and short versions of names.
 */
public enum ShortReferenceMode
{
  NONE("none"),
  SHORT_NAME("short-name"),
  ABBREVIATION("abbreviation"),
  ALL("all");

  public static final String PARAM_INSERT_SHORT_NAMES = "insert-short-names";

  private final String id;

  private ShortReferenceMode(final String id)
  {
    this.id = id;
  }

  /**
   * A missing, blank or unknown value gives NONE.
   */
  public static ShortReferenceMode fromString(
      final Map<String, String> parameters)
  {
    final String id =
        MacroUtils.getParameter(parameters, PARAM_INSERT_SHORT_NAMES, null);
    if (StringUtils.isNotBlank(id))
    {
      // The legacy value "true" is mapped to SHORT_NAME, not ALL.
      if ("true".equals(id))
      {
        return SHORT_NAME;
      }

      for (ShortReferenceMode current : ShortReferenceMode.values())
      {
        // Matching is case sensitive against the id strings, not the constant names.
        if (id.equals(current.id))
        {
          return current;
        }
      }
    }
    return NONE;
  }

  public static boolean isActive(final Map<String, String> parameters)
  {
    final ShortReferenceMode mode = fromString(parameters);
    return NONE != mode;
  }

  public static boolean isActive(final ProjectdocMacroContext macroContext)
  {
    return isActive(macroContext.getParameters());
  }

  /**
   * Determines if the mode is considering short names for references.
   *
   * @return {@code true} if short versions of names are used for references,
   *         {@code false} otherwise.
   */
  public boolean hasShortName()
  {
    // ALL turns on both short names and abbreviations.
    return this == ShortReferenceMode.ALL || this == SHORT_NAME;
  }

  /**
   * Determines if the mode is considering abbreviations for references.
   *
   * @return {@code true} if abbreviations are used for references,
   *         {@code false} otherwise.
   */
  public boolean hasAbbreviation()
  {
    return this == ShortReferenceMode.ALL || this == ABBREVIATION;
  }
}
