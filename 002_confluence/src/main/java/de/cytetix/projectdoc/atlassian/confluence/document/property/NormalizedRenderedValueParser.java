/*
 * Chooses the text form of a property value: a Jira macro in the stored value is turned into its
 * issue keys, and every other case uses the normalized rendered value.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.property;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertyControls;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Element;

public final class NormalizedRenderedValueParser {
  private NormalizedRenderedValueParser() {
    // disallow instantiation
  }

  @Nullable
  public static String toText(final PropertyControls controls, final String originalValue,
      final String renderedValue) {
    // A blank stored value goes straight to the rendered value.
    final boolean requiresSpecialHandling = StringUtils.isNotBlank(originalValue);
    if (requiresSpecialHandling) {
      final Element originalValueElement = JSoupUtils.parseForXmlBody(originalValue);

      final boolean jiraMacro = JiraMacroPropertyValueHelper.heuristicTest(originalValue);
      if (jiraMacro) {
        final String normalized =
            JiraMacroPropertyValueHelper.toText(originalValueElement, originalValue);
        // Null from the Jira helper means no key was found, so the code falls through to the
        // rendered value without adding the control.
        if (normalized != null) {
          // Values taken from Jira macros are marked as not to be render-cached.
          controls.addControls("no-render-cache");
          return normalized;
        }
      }
    }

    return Utils.normalizeRenderedValue(renderedValue);
  }
}
