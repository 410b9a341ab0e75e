/*
 * Cleans a page fragment by optionally stripping template buttons, a choice fixed once at
 * construction.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import de.cytetix.projectdoc.atlassian.confluence.util.ButtonRemover;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DefaultPageFragmentNormalizer implements PageFragmentNormalizer {
  private final boolean removeButtons;

  public DefaultPageFragmentNormalizer(final Map<String, String> parameters) {
    // Reads the remove-buttons macro parameter with a default of "true", so buttons are removed
    // unless the parameter says otherwise.
    this(MacroUtils.getParameterAsBoolean(parameters, "remove-buttons", "true"));
  }

  public DefaultPageFragmentNormalizer(final boolean removeButtons) {
    this.removeButtons = removeButtons;
  }

  @Override
  public String normalize(final String pageFragment) {
    // Blank input, including null, is returned as is without calling ButtonRemover.
    if (StringUtils.isBlank(pageFragment)) {
      return pageFragment;
    } else if (removeButtons) {
      final String normalizedContent =
          ButtonRemover.removeTemplateButtons(pageFragment);
      return normalizedContent;
    } else {
      return pageFragment;
    }
  }
}
