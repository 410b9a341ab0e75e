/*
 * Replaces placeholders in input text under a ReplacerContext, either in one step or through a
 * replacer the caller runs itself.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer;

import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;

/**
 * Replaces placeholders in text.
 */
public interface PlaceholderReplacerService
{
  // ********************************* Methods ********************************

  String runReplacements(ReplacerContext context, String input);

  TemplatePlaceholderReplacer createReplacer(ReplacerContext context);
}
