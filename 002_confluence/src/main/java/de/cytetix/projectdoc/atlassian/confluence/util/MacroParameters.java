/*
 * Parameter-name constants for file and code-display options, plus a lookup that falls back to a
 * supplied default value.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

public interface MacroParameters
{
  String PARAM_FILE = "file";
  String PARAM_CODE_LANGUAGE = "code-language";
  String PARAM_CODE_TITLE = "code-title";
  String PARAM_CODE_THEME = "code-theme";
  String PARAM_CODE_LINENUMBERS = "code-linenumbers";
  String PARAM_CODE_FIRSTLINE = "code-firstline";
  String PARAM_CODE_COLLAPSE = "code-collapse";

  String getParameter(String parameterName, String defaultValue);
}
