/*
 * Holds the id and tag selectors of one transclusion and decides whether a marked section, given
 * by its marker id and tag string, is included, and whether that decision was explicit. Every
 * constructor except the two copying ones ends in the eight-argument constructor. That constructor
 * derives the reject-all and match-any flags from the selectors and parses the placeholder text
 * into parallel arrays: plain placeholders, HTML-encoded placeholders and replacements. matches
 * and isExplicitlyRejected read those flags and selectors, while replacePlaceholders applies the
 * arrays to transcluded content.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.RenderContext;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMarkers;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlToText;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Context of a transclusion that accepts or rejects a marked content.
 */
public class SingleTransclusionContext implements TransclusionContext
{
  // ********************************* Fields *********************************

  /** The conversion context with the macro to handle. */
  private final ConversionContext conversionContext;

  /** The IDs to accept or reject (with next dot). */
  private final TransclusionMarkers ids;

  /** The tags to accept or reject. */
  private final TransclusionMarkers tags;

  /** The replacer instance to replace placeholders in the rendering context. */
  private final TemplatePlaceholderReplacer replacer;

  /** The input string with the placeholders. */
  private final String placeholdersOriginal;

  /** The placeholders to replace. */
  private String[] placeholders;

  /**
   * The placeholders to replace, HTML encoded.
   */
  private String[] placeholdersHtmlEncoded;

  /** The replacements for the placeholders. */
  private String[] replacements;

  /**
   * Derived in the main constructor: rejectAnyId comes from ids.isRejectAll(), and each match-any
   * flag also becomes true when its selector is empty.
   */
  private final boolean rejectAnyId;
  private final boolean matchAnyId;
  private final boolean matchAnyTag;

  private final boolean allowTransitiveTransclusion;

  // **************************** Initialization ******************************

  public SingleTransclusionContext(final ConversionContext conversionContext)
  {
    // Without selectors, both match-any flags are passed as true, so every marker matches. There
    // is no replacer or placeholder text, and transitive transclusion is off.
    this(conversionContext, TransclusionMarkers.EMPTY,
        TransclusionMarkers.EMPTY, null, null, true, true, false);
  }

  public SingleTransclusionContext(final ConversionContext conversionContext,
      final boolean matchAnyId, final boolean matchAnyTag,
      final boolean allowTransitiveTransclusions)
  {
    this(conversionContext, TransclusionMarkers.EMPTY,
        TransclusionMarkers.EMPTY, null, null, matchAnyId, matchAnyTag,
        allowTransitiveTransclusions);
  }

  public SingleTransclusionContext(final ConversionContext conversionContext,
      final TransclusionMarkers ids, final TransclusionMarkers tags,
      final TemplatePlaceholderReplacer replacer, final String placeholders)
  {
    // The match-any flags start false here, but the main constructor still sets them when ids or
    // tags are empty or all ids are heading requests.
    this(conversionContext, ids, tags, replacer, placeholders, false, false,
        false);
  }

  public SingleTransclusionContext(final ConversionContext conversionContext,
      final TransclusionMarkers ids, final TransclusionMarkers tags,
      final TemplatePlaceholderReplacer replacer, final String placeholders,
      final boolean allowTransitiveTransclusion)
  {
    this(conversionContext, ids, tags, replacer, placeholders, false, false,
        allowTransitiveTransclusion);
  }

  /**
   * Copies the selectors and derived state of another context but uses a fresh
   * DefaultConversionContext over an empty RenderContext instead of the other context's conversion
   * context.
   */
  public SingleTransclusionContext(final SingleTransclusionContext transclusionContext)
  {
    this(new DefaultConversionContext(new RenderContext()),
        transclusionContext);
  }

  /**
   * A field-by-field copy: the placeholder arrays are shared by reference with the source context,
   * and the derived flags are taken over without being recomputed.
   */
  public SingleTransclusionContext(final ConversionContext conversionContext,
      final SingleTransclusionContext transclusionContext)
  {
    this.conversionContext = conversionContext;
    this.ids = transclusionContext.ids;
    this.tags = transclusionContext.tags;
    this.replacer = transclusionContext.replacer;
    this.placeholdersOriginal = transclusionContext.placeholdersOriginal;
    this.placeholders = transclusionContext.placeholders;
    this.placeholdersHtmlEncoded = transclusionContext.placeholdersHtmlEncoded;
    this.replacements = transclusionContext.replacements;
    this.rejectAnyId = transclusionContext.rejectAnyId;
    this.matchAnyId = transclusionContext.matchAnyId;
    this.matchAnyTag = transclusionContext.matchAnyTag;
    this.allowTransitiveTransclusion =
        transclusionContext.allowTransitiveTransclusion;
  }

  public SingleTransclusionContext(final ConversionContext conversionContext,
      final TransclusionMarkers ids, final TransclusionMarkers tags,
      final SingleTransclusionContext transclusionContext)
  {
    // Unlike the copying constructors, this one runs the main constructor. The placeholder text is
    // parsed again, and the flags are derived for the new ids and tags, using the source's already
    // derived match-any flags as input.
    this(conversionContext, ids, tags, transclusionContext.replacer,
        transclusionContext.placeholdersOriginal,
        transclusionContext.matchAnyId, transclusionContext.matchAnyTag,
        transclusionContext.allowTransitiveTransclusion);
  }

  public SingleTransclusionContext(final ConversionContext conversionContext,
      final TransclusionMarkers ids, final TransclusionMarkers tags,
      final TemplatePlaceholderReplacer replacer, final String placeholders,
      final boolean matchAnyId, final boolean matchAnyTag,
      final boolean allowTransitiveTransclusions)
  {
    this.conversionContext = conversionContext;
    this.ids = ids;
    this.tags = tags;
    this.replacer = replacer;
    this.placeholdersOriginal = placeholders;
    // When nothing is parsed, the three arrays stay null. replacePlaceholders then relies on
    // StringUtils.replaceEach returning the text unchanged for null arrays.
    addPlaceholder(placeholders);

    this.rejectAnyId = ids.isRejectAll();
    // A reject-all id selector overrides everything: matchAnyId stays false even if it was
    // requested. For example, an empty id selector that is not reject-all gives matchAnyId true,
    // so only the tags restrict matches.
    this.matchAnyId =
        !rejectAnyId
            && (matchAnyId || ids.isEmpty() || ids.isAllMarkersAreHeadingRequests());
    this.matchAnyTag = matchAnyTag || tags.isEmpty();

    this.allowTransitiveTransclusion = allowTransitiveTransclusions;
  }

  // ****************************** Inner Classes *****************************

  public static final class MatchReport
  {
    /**
     * match tells whether the content is included; matchExplicit tells whether an id or tag
     * selector names the marker, which can be true even when match is false.
     */
    private final boolean match;
    private final boolean matchExplicit;

    private MatchReport(final boolean match, final boolean matchExplicit)
    {
      this.match = match;
      this.matchExplicit = matchExplicit;
    }

    public boolean isMatch()
    {
      return match;
    }

    public boolean isMatchExplicit()
    {
      return matchExplicit;
    }
  }

  // ********************************* Methods ********************************

  private void addPlaceholder(final String placeholders)
  {
    // Blank or null input leaves all the arrays null.
    if (StringUtils.isBlank(placeholders))
    {
      return;
    }

    // Parsing is tried in order: HTML table rows, then text converted from a pre or p block, then
    // the raw string as key=value lines. Each stage falls through when it found no pair, so a
    // table without two-cell rows is tried again as text.
    if (placeholders.contains("<table"))
    {
      final HtmlTablePlaceholderExtractor extractor =
          HtmlTablePlaceholderExtractor.create(placeholders);
      if (extractor.hasPlaceholders())
      {
        this.placeholders = extractor.getPlaceholderList();
        this.placeholdersHtmlEncoded = extractor.getEncodedPlaceholderList();
        this.replacements = extractor.getPlaceholderReplacements();
        return;
      }
    }

    final String trimmedPlaceholders = placeholders.trim();
    if (trimmedPlaceholders.startsWith("<pre")
        || trimmedPlaceholders.startsWith("<p>")
        || trimmedPlaceholders.startsWith("<p "))
    {
      // The HTML is converted to plain text first, so each line of the block can be read as a
      // key=value pair.
      final String plainText = new HtmlToText(true).toText(placeholders);
      final PlainPlaceholderExtractor extractor =
          PlainPlaceholderExtractor.create(plainText);
      if (extractor.hasPlaceholders())
      {
        this.placeholders = extractor.getPlaceholderList();
        this.placeholdersHtmlEncoded = extractor.getEncodedPlaceholderList();
        this.replacements = extractor.getPlaceholderReplacements();
        return;
      }
    }

    final PlainPlaceholderExtractor extractor =
        PlainPlaceholderExtractor.create(placeholders);
    if (extractor.hasPlaceholders())
    {
      this.placeholders = extractor.getPlaceholderList();
      this.placeholdersHtmlEncoded = extractor.getEncodedPlaceholderList();
      this.replacements = extractor.getPlaceholderReplacements();
    }
  }

  // --TransclusionContext----------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public ConversionContext getConversionContext()
  {
    return conversionContext;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TransclusionMarkers getIds()
  {
    return ids;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAllowTransitiveTransclusion()
  {
    return allowTransitiveTransclusion;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasSpecified()
  {
    // True when ids or tags actually restrict the selection, that is, when at least one match-any
    // flag is false.
    return !matchAnyId || !matchAnyTag;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MatchReport matches(final String markerId, final String markerTagsString)
  {
    // Reject-all applies before any id or tag is looked at, and the result is also reported as not
    // explicit.
    if (rejectAnyId)
    {
      return new MatchReport(false, false);
    }

    // With no restricting selector every marker matches; only the explicit flag still depends on
    // whether a selector names the marker.
    if (matchAnyId && matchAnyTag)
    {
      return new MatchReport(true, explicitMatch(markerId, markerTagsString));
    }

    final TransclusionMarkers.Marker idMarker = getMarker(markerId);

    final String[] markerTags =
        StringUtils.isNotBlank(markerTagsString)
            ? Utils.SPLIT_PATTERN.split(Utils.trim(markerTagsString))
            : new String[0];

    // Content is included in two cases. The first is when the id is accepted, or unlisted while
    // all id selectors are negated, and no listed tag rejects. The second is when the first listed
    // tag accepts and the id does not reject. Example: with ids {intro} and tags {!draft}, a
    // marker intro tagged draft fails the first test, and the second test returns false at draft,
    // so the content is excluded.
    final boolean idMatchesAndNoTagRejects =
        idMatchesAndNoTagRejects(idMarker, markerTags);
    return new MatchReport(
        idMatchesAndNoTagRejects
            || tagMatchesAndNoIdRejects(idMarker, markerTags),
        explicitMatch(idMarker, markerTags));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isExplicitlyRejected(final String markerId, final String tags)
  {
    // An id selector decides first. Only if the id is not listed does the first listed tag decide,
    // and when neither is listed the content is not rejected.
    final TransclusionMarkers.Marker idMarker = getMarker(markerId);
    if (idMarker != null)
    {
      return !idMarker.isAccept();
    }

    if (this.tags != null)
    {
      final String[] markerTags =
          StringUtils.isNotBlank(tags)
              ? Utils.SPLIT_PATTERN.split(Utils.trim(tags))
              : new String[0];

      for (final String markerTag : markerTags)
      {
        final TransclusionMarkers.Marker tagMarker = this.tags.get(markerTag);
        if (tagMarker != null)
        {
          return !tagMarker.isAccept();
        }
      }
    }

    return false;
  }

  private boolean explicitMatch(final String markerId, final String tags)
  {
    // A match is explicit when the id or at least one tag of the marker appears in a selector,
    // whether that selector accepts or rejects.
    final TransclusionMarkers.Marker idMarker = getMarker(markerId);
    if (idMarker != null)
    {
      return true;
    }

    final String[] markerTags =
        StringUtils.isNotBlank(tags)
            ? Utils.SPLIT_PATTERN.split(Utils.trim(tags))
            : new String[0];
    return explicitMatch(idMarker, markerTags);
  }

  private boolean explicitMatch(final TransclusionMarkers.Marker idMarker,
      final String[] markerTags)
  {
    if (idMarker != null)
    {
      return true;
    }

    for (final String markerTag : markerTags)
    {
      if (tags.get(markerTag) != null)
      {
        return true;
      }
    }

    return false;
  }

  private TransclusionMarkers.Marker getMarker(final String markerId)
  {
    final String normMarker = normMarker(markerId);
    final TransclusionMarkers.Marker marker = ids.get(normMarker);
    return marker;
  }

  /**
   * Some selector ids take the form id.number. The id normalized against the conversion context
   * may differ from the context-free normalization and end in a dot followed by digits. In that
   * case the raw markerId gets that suffix, so such selector ids can be found. Example: if the
   * context gives intro.2 and the baseline gives intro, the lookup key is intro.2; otherwise
   * markerId is used unchanged.
   */
  private String normMarker(final String markerId)
  {
    final String normMarker =
        EncodingUtils.normalizeHtmlElementId(conversionContext, markerId);
    final String baseLine = EncodingUtils.normalizeHtmlElementId(markerId);

    if (!baseLine.equals(normMarker))
    {
      final int index = normMarker.lastIndexOf('.') + 1;
      // index is 0 when there is no dot and equals the length when the dot is the last character;
      // both cases skip the suffix check.
      if (index != 0 && index < normMarker.length())
      {
        final String numberString = normMarker.substring(index);
        try
        {
          Integer.parseInt(numberString);

          // suspect being a heading
          return markerId + '.' + numberString;
        }
        catch (final NumberFormatException e)
        {
          // was not a heading
        }
      }
    }
    return markerId;
  }

  private boolean idMatchesAndNoTagRejects(
      final TransclusionMarkers.Marker idMarker, final String[] markerTags)
  {
    // An unlisted id qualifies only in the second branch, when the id selectors are all negated.
    // In both branches, any rejecting tag of the marker vetoes the match.
    if (idMarker != null && idMarker.isAccept())
    {
      for (final String tag : markerTags)
      {
        final TransclusionMarkers.Marker tagMarker = tags.get(tag);
        if (tagMarker != null && !tagMarker.isAccept())
        {
          return false;
        }
      }
      return true;
    }
    else if (idMarker == null && ids.isAllMarkersNegated())
    {
      for (final String tag : markerTags)
      {
        final TransclusionMarkers.Marker tagMarker = tags.get(tag);
        if (tagMarker != null && !tagMarker.isAccept())
        {
          return false;
        }
      }
      return true;
    }

    return false;
  }

  private boolean tagMatchesAndNoIdRejects(
      final TransclusionMarkers.Marker idMarker, final String[] markerTags)
  {
    // The first tag that has a selector decides: an accepting selector includes the content unless
    // the id selector rejects it, and a rejecting selector excludes it. Without any listed tag,
    // the result is whether all tag selectors are negated.
    for (final String tag : markerTags)
    {
      final TransclusionMarkers.Marker tagMarker = tags.get(tag);
      if (tagMarker != null && tagMarker.isAccept())
      {
        return idMarker == null || idMarker.isAccept();
      }
      else if (tagMarker != null)
      {
        return false;
      }
    }

    return tags.isAllMarkersNegated();
  }

  @Override
  public boolean isUniqueId()
  {
    // The id is unique only when there is no tag selector and exactly one id selector; otherwise
    // getUniqueId returns null.
    return tags.isEmpty() && ids.size() == 1;
  }

  @Override
  @CheckForNull
  public String getUniqueId()
  {
    if (isUniqueId())
    {
      return ids.getUniqueId();
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String replacePlaceholders(final String content)
  {
    // Replacement runs in three passes. The first replaces plain ${key} placeholders. The template
    // replacer runs next if a dollar sign remains, and the HTML-encoded forms are replaced last if
    // one still remains. Example: with the placeholder text name=Bob, Hello ${name} becomes Hello
    // Bob in the first pass, and the later passes are skipped because no dollar sign is left.
    String replacement = StringUtils.replaceEach(content, placeholders, replacements);
    if (replacer != null && replacement.contains("$"))
    {
      replacement = replacer.executeToString(replacement, true);
    }

    if(replacement.contains("$"))
    {
      replacement =
          StringUtils.replaceEach(replacement, placeholdersHtmlEncoded, replacements);
    }
    return replacement;
  }

  // --Object----------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder();

    // The entity may be null; then only the replacer and the placeholder text are printed.
    final ContentEntityObject entity = conversionContext.getEntity();
    if (entity != null)
    {
      buffer.append("Conversion context for '")
          .append(conversionContext.getSpaceKey()).append('.')
          .append(entity.getDisplayTitle()).append("' (")
          .append(entity.getIdAsString()).append(").");
    }
    buffer.append("\n  Replacer: ").append(replacer);
    buffer.append("\n Placeholders: ").append(placeholdersOriginal);

    return buffer.toString();
  }
}
