package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A comma separated list of markers to be used for excludes and includes.
 * <p>
 * Instances are unmodifiable.
 * </p>
 */
public class TransclusionMarkers implements Iterable<TransclusionMarkers.Marker>
{
  // ********************************* Logging **********************************

  /** The logger. */
  private static final Logger LOG = LoggerFactory.getLogger(TransclusionMarkers.class);

  // ********************************* Constants ********************************

  /**
   * A set of markers that hosts no marker at all. Accepts all markers and has
   * heading enabled.
   */
  public static final TransclusionMarkers EMPTY = new TransclusionMarkers();

  // ********************************* Fields ***********************************

  /** The comma separated marker list as it has been initially supplied. */
  private final String originalMarkerString;

  /**
   * Markers keyed by label in insertion order; a later marker with the same label replaces the
   * earlier one.
   */
  private final LinkedHashMap<String, Marker> markers;

  /**
   * True when every parsed marker starts with '!' or the list contains a bare "*".
   */
  private final boolean allMarkersNegated;

  /**
   * True when every parsed marker starts with '-'; then accepts treats the list as requesting all
   * fragments.
   */
  private final boolean allMarkersAreHeadingRequests;

  /**
   * Set only for the exact string "!*".
   */
  private final boolean rejectAll;

  // ****************************** Initialization ******************************

  /**
   * Constructs a new instance.
   */
  public TransclusionMarkers()
  {
    // The empty instance accepts every marker and requests headings for all.
    this("", createEmptyMap(), false, false, false);
  }

  private TransclusionMarkers(final String originalMarkerString,
      final LinkedHashMap<String, Marker> markers,
      final boolean allMarkersNegated, final boolean allMarkersAreHeadingRequests)
  {
    this(originalMarkerString, markers, allMarkersNegated,
        allMarkersAreHeadingRequests, false);
  }

  private TransclusionMarkers(final String originalMarkerString,
      final LinkedHashMap<String, Marker> markers,
      final boolean allMarkersNegated,
      final boolean allMarkersAreHeadingRequests, final boolean rejectAll)
  {
    this.originalMarkerString = originalMarkerString;
    this.markers = markers;
    this.allMarkersNegated = allMarkersNegated;
    this.allMarkersAreHeadingRequests = allMarkersAreHeadingRequests;
    this.rejectAll = rejectAll;
  }

  // ********************************* Methods **********************************

  public static final class Marker
  {
    private final String markerAsString;
    private final String label;
    private final boolean accept;
    private final boolean showHeading;

    private Marker(final String markerAsString, final String label,
        final boolean accept, final boolean showHeading)
    {
      this.markerAsString = markerAsString;
      this.label = label;
      this.accept = accept;
      this.showHeading = showHeading;
    }

    /**
     * Leading '!' and '-' are control characters in any order and count; the rest is the label.
     * For example "!-foo" yields label "foo", not accepted, without heading.
     */
    public static Marker fromString(final String markerAsString)
        throws IllegalArgumentException
    {
      if (StringUtils.isBlank(markerAsString))
      {
        throw new IllegalArgumentException(
            "Marker string must not be blank: " + markerAsString);
      }

      boolean accept = true;
      boolean showHeading = true;
      char c;

      final int length = markerAsString.length();
      int i;
      loop: for (i = 0; i < length; i++)
      {
        c = markerAsString.charAt(i);
        switch (c)
        {
          case '!':
          {
            accept = false;
            break;
          }
          case '-':
          {
            showHeading = false;
            break;
          }
          default:
          {
            break loop;
          }
        }
      }

      // A string made only of controls, such as "!-", has no label and is rejected.
      if (i >= length)
      {
        throw new IllegalArgumentException(
            "Marker string must not only contain controls: " + markerAsString);
      }

      final String label = markerAsString.substring(i);
      final Marker marker =
          new Marker(markerAsString, label, accept, showHeading);
      return marker;
    }

    public String getMarkerAsString()
    {
      return markerAsString;
    }

    public String getLabel()
    {
      return label;
    }

    public boolean isAccept()
    {
      return accept;
    }

    public boolean isShowHeading()
    {
      return showHeading;
    }

    /**
     * Identity is based on the label only, so "foo" and "!foo" are equal.
     */
    @Override
    public int hashCode()
    {
      return label.hashCode();
    }

    @Override
    public boolean equals(final Object object)
    {
      if (this == object)
      {
        return true;
      }
      if (object == null || getClass() != object.getClass())
      {
        return false;
      }

      Marker other = (Marker) object;
      return label.equals(other.label);
    }

    @Override
    public String toString()
    {
      return markerAsString;
    }
  }

  private static LinkedHashMap<String, Marker> createEmptyMap()
  {
    return new LinkedHashMap<String, Marker>();
  }

  public static TransclusionMarkers fromString(final String markersAsString)
  {
    // Only the exact strings "*" and "!*" take these shortcuts; inside a list "*" is handled
    // below.
    if ("*".equals(markersAsString))
    {
      final TransclusionMarkers transclusionMarkers = new TransclusionMarkers(
          markersAsString, createEmptyMap(), true, true);
      return transclusionMarkers;
    }
    else if ("!*".equals(markersAsString))
    {
      final TransclusionMarkers transclusionMarkers = new TransclusionMarkers(
          markersAsString, createEmptyMap(), true, false, true);
      return transclusionMarkers;
    }

    final LinkedHashMap<String, Marker> markers = new LinkedHashMap<String, Marker>();
    boolean allMarkersNegatedOverride = false;
    boolean allMarkersNegated = true;
    boolean allMarkersAreHeadingRequests = true;
    for (final String markerAsString : Utils.splitByComma(markersAsString))
    {
      // A "*" inside the list marks all as negated, regardless of the markers before or after it.
      if ("*".equals(markerAsString))
      {
        allMarkersNegated = true;
        allMarkersNegatedOverride = true;
        continue;
      }
      try
      {
        final Marker marker = Marker.fromString(markerAsString);
        if (!allMarkersNegatedOverride && allMarkersNegated)
        {
          allMarkersNegated = !marker.accept;
        }

        if (allMarkersAreHeadingRequests)
        {
          allMarkersAreHeadingRequests = !marker.showHeading;
        }

        markers.put(marker.label, marker);
      }
      catch (final IllegalArgumentException e)
      {
        // Unparsable entries are skipped, so a blank entry does not fail the whole list.
        LOG.debug("Cannot parse transclusion marker {}: {}", markerAsString,
            e.getMessage());
      }
    }

    // An empty list is never marked as negated or heading-only, even though the flags start as
    // true.
    final TransclusionMarkers transclusionMarkers = new TransclusionMarkers(
        markersAsString, markers, !markers.isEmpty() && allMarkersNegated,
        !markers.isEmpty() && allMarkersAreHeadingRequests);
    return transclusionMarkers;
  }

  public boolean isAllMarkersNegated()
  {
    return allMarkersNegated;
  }

  public boolean isAllMarkersAreHeadingRequests()
  {
    return allMarkersAreHeadingRequests;
  }

  public TransclusionMarkers copyWith(final String markerAsString)
  {
    final String fullMarkersAsString;
    // Appending keeps earlier markers; if the label already exists or there is no original string,
    // the new string replaces the list.
    if (!StringUtils.isBlank(originalMarkerString)
        && !markers.containsKey(markerAsString))
    {
      fullMarkersAsString = originalMarkerString + ", " + markerAsString;
    }
    else
    {
      // no markers yet or marker already set: just overwrite
      fullMarkersAsString = markerAsString;
    }
    return fromString(fullMarkersAsString);
  }

  /**
   * Checks if a marker with the given marker string should be acceptable for
   * the transclusion.
   *
   * @param markerAsString
   *          the marker string given in the transclusion request.
   * @return {@code true} if all markers are accepted or the marker is included
   *         in the list and is not a negative one.
   */
  public boolean accepts(final String markerAsString)
  {
    // With no markers or only '-' markers, every fragment is accepted; otherwise only listed,
    // non-negated ones.
    if (!markers.isEmpty() && !allMarkersAreHeadingRequests)
    {
      final Marker marker = markers.get(markerAsString);
      if (marker != null)
      {
        return marker.isAccept();
      }
      return false;
    }
    return true;
  }

  /**
   * Returns the information if the fragment specified through
   * {@code markerAsString} is marked with a leading '-' which indicates that a
   * heading should be suppressed. If left out, we render the heading element.
   *
   * @param markerAsString
   *          the marker string given in the transclusion request.
   * @return {@code true} if {@code markerAsString} marks an element in the list
   *         without the '-' control character, or if it is not included in
   *         the list
   */
  public boolean headerRenderingRequested(final String markerAsString)
  {
    final Marker marker = markers.get(markerAsString);
    if (marker != null)
    {
      return marker.isShowHeading();
    }
    return true;
  }

  @CheckForNull
  public Marker get(final String markerAsString)
  {
    final Marker marker = markers.get(markerAsString);
    return marker;
  }

  /**
   * Returns the total number of markers.
   *
   * @return the total number of markers.
   */
  public int size()
  {
    return markers.size();
  }

  /**
   * Returns {@code true} if this instance contains no markers.
   *
   * @return {@code true} if this instance contains no markers.
   */
  public boolean isEmpty()
  {
    return markers.isEmpty();
  }

  /**
   * Returns {@code true} for the marker string <code>!*</code>. In
   * transclusion terms all markers are rejected in this case.
   *
   * @return {@code true} for the marker string <code>!*</code>.
   */
  public boolean isRejectAll()
  {
    return rejectAll;
  }

  @Override
  public Iterator<Marker> iterator()
  {
    return markers.values().iterator();
  }

  /**
   * The first inserted label is used as the id; null when there are no markers.
   */
  @CheckForNull
  public String getUniqueId()
  {
    if (!markers.isEmpty())
    {
      return markers.values().iterator().next().label;
    }
    return null;
  }

  @Override
  public String toString()
  {
    return originalMarkerString;
  }

}
