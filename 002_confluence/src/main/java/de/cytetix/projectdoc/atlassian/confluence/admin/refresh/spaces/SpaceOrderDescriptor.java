package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.spaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The descriptor used to order spaces. Note that the equals and hash code
 * methods relate to a space key only.
 */
public class SpaceOrderDescriptor
    implements Comparable<SpaceOrderDescriptor>, Iterable<Long>
{
  // --- consts ---------------------------------------------------------------

  /**
   * A return value for a comparison indicating that the involved values are
   * unknown/incomparable.
   */
  public static final int INCOMPARABLE = -2;

  // --- members --------------------------------------------------------------

  private final String spaceKey;

  private final List<String> delegateSpaceKeys;

  private final List<Long> pageIds;

  // --- constructor ----------------------------------------------------------

  /**
   * Default constructor.
   *
   * @param spaceKey the key of the space.
   * @param delegateSpaceClosure the keys of all spaces from which the space
   *        imports projectdoc documents.
   * @param pageIds the page IDs of all pages with projectdoc documents.
   */
  public SpaceOrderDescriptor(final String spaceKey,
      final List<String> delegateSpaceClosure, final List<Long> pageIds)
  {
    this.spaceKey = spaceKey;
    // A closure that contains the space itself is assumed to list it first; only the first element
    // is dropped, wherever the own key actually sits.
    this.delegateSpaceKeys = delegateSpaceClosure.contains(spaceKey)
        ? chopFirst(delegateSpaceClosure) : delegateSpaceClosure;
    // The page ID list is kept as given, so changes made by the caller are visible through this
    // descriptor.
    this.pageIds = pageIds;
  }

  private static List<String> chopFirst(final List<String> delegateSpaceClosure)
  {
    final int size = delegateSpaceClosure.size();
    if (size < 2)
    {
      return Collections.<String> emptyList();
    }
    else
    {
      // The view shares the closure list passed in, so later changes to that list are visible
      // here.
      return delegateSpaceClosure.subList(1, size);
    }
  }

  // --- attributes -----------------------------------------------------------

  /**
   * Retrieves the key of the space.
   *
   * @return the key of the space.
   */
  public String getSpaceKey()
  {
    return spaceKey;
  }

  /**
   * Retrieves the identifiers of all pages with projectdoc documents.
   *
   * @return the identifiers of all pages with projectdoc documents.
   */
  public List<Long> getPageIds()
  {
    return pageIds;
  }

  /**
   * Checks if the given space key is part of the delegate space closure.
   *
   * @param spaceKey the key of the space to check.
   * @return {@code true} if the space is in the delegate space closure,
   *         {@code false} otherwise.
   */
  public boolean isInDelegateSpace(final String spaceKey)
  {
    return delegateSpaceKeys.contains(spaceKey);
  }

  /**
   * Indicates if the space does not have any delegate spaces.
   *
   * @return {@code true} if no delegate spaces are associated.
   */
  public boolean isDelegateSpaceEmpty()
  {
    return delegateSpaceKeys.isEmpty();
  }

  // --- Iterable -------------------------------------------------------------

  /**
   * {@inheritDoc}
   * <p>
   * Returns an iterator over the page IDs of pages with projectdoc documents.
   * </p>
   */
  @Override
  public Iterator<Long> iterator()
  {
    return pageIds.iterator();
  }

  // --- business -------------------------------------------------------------

  /**
   * Compare this space with another space using the <em>is in delegate space
   * closure</em> relation. This delivers the following return values:
   *
   * <ul>
   * <li>The spaces are the same: {@code 0}. The delegate space may contain
   * itself, in that case it is not considered.</li>
   *
   * <li>{@code o1} is in the delegate space closure of {@code o2}:
   * {@code -1}.</li>
   *
   * <li>{@code o2} is in the delegate space closure of {@code o1}:
   * {@code 1}.</li>
   *
   * <li>Both delegate space closures are empty: {@code 0}; only the closure
   * of {@code o1} is empty: {@code -1}; only the closure of {@code o2} is
   * empty: {@code 1}.</li>
   *
   * <li>The closure of one space is larger and contains the closure of the
   * other: {@code 1} if it is the one of {@code o1}, {@code -1} otherwise.</li>
   *
   * <li>All other cases: {@link #INCOMPARABLE}.</li>
   * </ul>
   *
   * @param o1 the first space descriptor.
   * @param o2 the second space descriptor.
   * @return the result of the comparison.
   */
  public static int compareIntransitive(final SpaceOrderDescriptor o1,
      final SpaceOrderDescriptor o2)
  {
    // Equal keys win over all closure checks, so a space never compares against its own closure.
    if (o1.spaceKey.equals(o2.spaceKey))
    {
      return 0;
    }

    // Membership is checked before emptiness, so a space found in the other's closure is ordered
    // before it even when its own closure is empty.
    if (o2.delegateSpaceKeys.contains(o1.spaceKey))
    {
      return -1;
    }

    if (o1.delegateSpaceKeys.contains(o2.spaceKey))
    {
      return 1;
    }

    if (o1.delegateSpaceKeys.isEmpty())
    {
      if (o2.delegateSpaceKeys.isEmpty())
      {
        return 0;
      }

      return -1;
    }
    else if (o2.delegateSpaceKeys.isEmpty())
    {
      return 1;
    }

    // Containment must be strict in size; equal-sized closures fall through to INCOMPARABLE even
    // when they hold the same keys.
    if (o1.delegateSpaceKeys.size() > o2.delegateSpaceKeys.size()
        && o1.delegateSpaceKeys.containsAll(o2.delegateSpaceKeys))
    {
      return 1;
    }

    if (o2.delegateSpaceKeys.size() > o1.delegateSpaceKeys.size()
        && o2.delegateSpaceKeys.containsAll(o1.delegateSpaceKeys))
    {
      return -1;
    }

    // The result is not transitive and can be INCOMPARABLE, so it must not be used as a
    // Comparator.
    return INCOMPARABLE;
  }

  /**
   * Extract the space keys from a list of space order descriptor.
   *
   * @param spaceOrderDescriptors the descriptors to get the space keys from.
   * @return the space keys in the same oder as in the input list.
   */
  public static List<String> extractSpaceKeys(
      final List<SpaceOrderDescriptor> spaceOrderDescriptors)
  {
    final List<String> spaceKeys = new ArrayList<>(spaceOrderDescriptors.size());

    for (final SpaceOrderDescriptor descriptor : spaceOrderDescriptors)
    {
      final String spaceKey = descriptor.getSpaceKey();
      spaceKeys.add(spaceKey);
    }

    return spaceKeys;
  }

  /**
   * Generates a textual representation of a list of descriptors for debugging.
   *
   * @param spaceOrderDescriptors the space descriptors to collect in a string.
   * @return a string containing all space keys for this order descriptor.
   */
  public static String toString(
      final List<SpaceOrderDescriptor> spaceOrderDescriptors)
  {
    if (spaceOrderDescriptors == null || spaceOrderDescriptors.isEmpty())
    {
      return "";
    }

    final StringBuilder buffer = new StringBuilder(2048);
    int counter = 0;
    for (final SpaceOrderDescriptor descriptor : spaceOrderDescriptors)
    {
      buffer.append(counter).append(": ").append(descriptor).append(", ");
      counter++;
    }
    // Removes the trailing ", " separator; the list is known to be non-empty here.
    if (buffer.length() > 2)
    {
      buffer.setLength(buffer.length() - 2);
    }

    return buffer.toString();
  }

  // --- Object ---------------------------------------------------------------

  /**
   * {@inheritDoc}
   * <p>
   * <ul>
   * <li>The spaces are equal: {@code 0}</li>
   * <li>This space contains less spaces in the closure of delegate spaces:
   * a negative value</li>
   * <li>This space contains more spaces in the closure of delegate spaces:
   * a positive value</li>
   * <li>The closure of delegate spaces is the same size: {@code 0}. This does
   * not mean that spaces with the same sized closure are the same.</li>
   * </ul>
   * The method does not return transitive values!
   * </p>
   */
  @Override
  public int compareTo(final SpaceOrderDescriptor o)
  {
    if (spaceKey.equals(o.spaceKey))
    {
      return 0;
    }
    else
    {
      final int length = delegateSpaceKeys.size();
      final int oLength = o.delegateSpaceKeys.size();
      // Orders by closure size only, so it is inconsistent with equals: different spaces with
      // equal-sized closures compare as 0. For example, sizes 3 and 1 give 2.
      return length - oLength;
    }
  }

  /**
   * {@inheritDoc}
   * <p>
   * <strong>Note</strong>: Two space descriptors of the same space key but with
   * different page ID lists are considered equal.
   * </p>
   */
  @Override
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    final SpaceOrderDescriptor that = (SpaceOrderDescriptor) o;
    // Only the key is compared, consistent with hashCode, so page IDs and closures are ignored in
    // sets and maps.
    return spaceKey.equals(that.spaceKey);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(spaceKey);
  }

  @Override
  public String toString()
  {
    return spaceKey + ": (" + delegateSpaceKeys + ") " + pageIds;
  }

}
