/*
 * Turns the match answers of a TransclusionContext into yes/no decisions for single marker macros.
 * Each check first requires the macro name to be a transclusion marker, reads the marker ID and
 * tags through TransclusionHandler, and then asks the context. A macro that is not a marker makes
 * every method return false, including the notExplicitlyRejected checks.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.tools.sections.MacroDefinitionEntity;

/**
 * Checks if content to be transcluded can be used or not.
 */
public final class TranscludedContentAcceptanceChecker {
  // --- members --------------------------------------------------------------

  private final TransclusionContext context;

  // --- construction ---------------------------------------------------------

  public TranscludedContentAcceptanceChecker(
      final TransclusionContext context) {
    this.context = context;
  }

  // --- business -------------------------------------------------------------

  public boolean accept(final MacroDefinition macroDefinition) {
    final String macroName = macroDefinition.getName();
    if (IdentifiedContentHandler.isTransclusionMarker(macroName)) {
      final String markerId = TransclusionHandler.fetchMarker(macroDefinition);
      final String tags = TransclusionHandler.getTags(macroDefinition);
      final SingleTransclusionContext.MatchReport report =
          context.matches(markerId, tags);
      // A plain match is enough here; whether it was explicit is ignored.
      final boolean match = report.isMatch();
      return match;
    }
    return false;
  }

  public boolean acceptExplicitly(final MacroDefinition macroDefinition) {
    final String macroName = macroDefinition.getName();
    if (IdentifiedContentHandler.isTransclusionMarker(macroName)) {
      final String markerId = TransclusionHandler.fetchMarker(macroDefinition);
      final String tags = TransclusionHandler.getTags(macroDefinition);
      final SingleTransclusionContext.MatchReport report =
          context.matches(markerId, tags);
      // Requires both flags, so an implicit match is refused.
      final boolean match = report.isMatch() && report.isMatchExplicit();
      return match;
    }
    return false;
  }

  public boolean notExplicitlyRejected(final MacroDefinition macroDefinition) {
    final String macroName = macroDefinition.getName();
    if (IdentifiedContentHandler.isTransclusionMarker(macroName)) {
      final String markerId = TransclusionHandler.fetchMarker(macroDefinition);
      final String tags = TransclusionHandler.getTags(macroDefinition);
      // The context's rejection answer is inverted, so for a marker only an explicit rejection
      // makes this method return false.
      final boolean match = context.isExplicitlyRejected(markerId, tags);
      return !match;
    }
    // Non-markers yield false, the same result as a rejected marker.
    return false;
  }

  public boolean notExplicitlyRejected(
      final MacroDefinitionEntity macroDefinition) {
    // Same check for the entity form, using the package-private TransclusionHandler overloads that
    // read the entity's parameters.
    final String macroName = macroDefinition.getName();
    if (IdentifiedContentHandler.isTransclusionMarker(macroName)) {
      final String markerId = TransclusionHandler.fetchMarker(macroDefinition);
      final String tags = TransclusionHandler.getTags(macroDefinition);
      final boolean match = context.isExplicitlyRejected(markerId, tags);
      return !match;
    }
    return false;
  }
}
