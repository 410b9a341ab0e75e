package de.cytetix.projectdoc.atlassian.confluence;

/**
 * A macro that has an image to be displayed in the editor.
 */
public enum MacroWithEditorImage {
  // ********************************* Fields *********************************

  PROJECTDOC_NAME_LIST,

  PROJECTDOC_TAG_LIST_MACRO,

  PROJECTDOC_LINK_WIKI,

  NONE,

  PROJECTDOC_TERM_MACRO;

  // ********************************* Methods *********************************

  // --- find -----------------------------------------------------------------

  public static MacroWithEditorImage valueMacroName(final String macroName) {
    // Maps a macro name to the constant by upper-casing and turning dashes into underscores, e.g.
    // "projectdoc-link-wiki" becomes PROJECTDOC_LINK_WIKI.
    String macroNameValue = macroName.toUpperCase();
    macroNameValue = macroNameValue.replace('-', '_');
    // An unknown name throws IllegalArgumentException and a null name throws NullPointerException;
    // NONE is returned only for a name that maps to it.
    return valueOf(macroNameValue);
  }
}
