/*
 * Holds the limits of a query: a space-key specification, the allowed doctypes, a maximum hit
 * count and a stop-search hit count. The string constructor trims the doctype string and splits it
 * with a shared pattern; a blank or null string gives an empty list. The list constructor stores
 * every value exactly as passed.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.query;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Constraints for a query.
 */
public class Constraints
{
  // ********************************* Fields ***********************************

  private final SpaceKeysSpecification spaceKeys;
  private final List<String> doctypes;

  private final int maxHitCount;
  private final int stopSearchHitCount;

  // ****************************** Initialization ******************************

  public Constraints(final SpaceKeysSpecification spaceKeys,
      final String doctypes, final int maxHitCount,
      final int stopSearchHitCount)
  {
    // Arrays.asList returns a fixed-size list, so adding to the list returned by getDoctypes
    // throws UnsupportedOperationException when doctypes were given. In the blank case the empty
    // ArrayList can be modified.
    this(spaceKeys, StringUtils.isNotBlank(doctypes) ? Arrays
        .asList(Utils.SPLIT_PATTERN.split(Utils.trim(doctypes)))
        : new ArrayList<String>(0), maxHitCount, stopSearchHitCount);
  }

  public Constraints(final SpaceKeysSpecification spaceKeys,
      final List<String> doctypes, final int maxHitCount,
      final int stopSearchHitCount)
  {
    this.spaceKeys = spaceKeys;
    // The list reference is kept directly, so later changes by the caller show through
    // getDoctypes.
    this.doctypes = doctypes;
    this.maxHitCount = maxHitCount;
    this.stopSearchHitCount = stopSearchHitCount;
  }

  // ********************************* Methods **********************************

  // --- get&set -----------------------------------------------------------

  public SpaceKeysSpecification getSpaceKeys()
  {
    return spaceKeys;
  }

  public List<String> getDoctypes()
  {
    return doctypes;
  }

  public int getMaxHitCount()
  {
    return maxHitCount;
  }

  public int getStopSearchHitCount()
  {
    return stopSearchHitCount;
  }

  // --- object basics -----------------------------------------------------

  @Override
  public String toString()
  {
    // Shows only the space keys and doctypes, not the hit counts; spaceKeys must not be null here.
    return "space-key-spec: " + spaceKeys.toString() + "; Doctypes: "
        + doctypes;
  }
}
