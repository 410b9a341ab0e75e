/*
 * Turns a page fragment into a normalized string; transclusion rendering applies it to a macro
 * body before rendering.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

public interface PageFragmentNormalizer
{
  // ********************************* Constants ******************************

  String PARAM_REMOVE_BUTTONS = "remove-buttons";

  // ********************************* Methods ********************************

  String normalize(String pageFragment);
}
