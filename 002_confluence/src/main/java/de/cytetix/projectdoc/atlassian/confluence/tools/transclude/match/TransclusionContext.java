package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMarkers;

import javax.annotation.CheckForNull;

/**
 * Implemented by a single context and by a stack of contexts; the copy helpers cast to these two
 * types only.
 */
public interface TransclusionContext {
  ConversionContext getConversionContext();

  /**
   * The possible IDs to transclude.
   *
   * @return a container with the set of IDS to transclude.
   */
  TransclusionMarkers getIds();

  /**
   * Indicates if some IDs are actually specified to find content to transclude.
   *
   * @return {@code true} if at least one ID is specified.
   */
  boolean hasSpecified();

  /**
   * Checks if a macro definition matches to this context to be transcluded.
   *
   * @param markerId
   *          the ID of the marker.
   * @param tags
   *          a comma-separated list of tags in the marker. {@code null}
   *          indicates that no tags are used.
   * @return a report whether this macro matches or not.
   */
  SingleTransclusionContext.MatchReport matches(final String markerId,
      final String tags);

  /**
   * Checks if a macro definition is explicitly rejected.
   *
   * @param markerId
   *          the ID of the marker.
   * @param tags
   *          a comma-separated list of tags in the marker. {@code null}
   *          indicates that no tags are used.
   * @return a report whether this macro is explicitly rejected.
   */
  boolean isExplicitlyRejected(final String markerId, final String tags);

  /**
   * Indicates if transclusion is only accepted in this place if a unique marker
   * ID is used.
   *
   * @return {@code true} if only matching IDs can be used to transclude
   *         content, {@code false} otherwise.
   */
  boolean isUniqueId();

  /**
   * The unique ID in case {@link #isUniqueId()} yields {@code true}.
   *
   * @return the unique ID or null if {@link #isUniqueId()} is {@code false}.
   */
  @CheckForNull
  String getUniqueId();

  /**
   * Returns the content with this context's placeholders replaced; a stack applies every level,
   * newest first.
   */
  String replacePlaceholders(final String input) ;

  /**
   * Indicates if sections can be transcluded transitively or not.
   */
  boolean isAllowTransitiveTransclusion();
}
