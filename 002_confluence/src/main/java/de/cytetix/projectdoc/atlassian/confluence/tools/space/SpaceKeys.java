package de.cytetix.projectdoc.atlassian.confluence.tools.space;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains the space keys calculated by the {@link SpaceKeysSpecification}. It
 * holds both, an ordered and a unsorted list of space keys. However, the one
 * that was specified at instantiation of this object is the only one set, all
 * other representations are only lazily calculated on demand.
 */
public class SpaceKeys implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Exactly one of these is set at construction; the other is derived on the first getter call and
   * then kept, so later changes to one are not reflected in the other.
   */
  private List<String> spacesKeyList;
  private Set<String> spacesKeySet;

  SpaceKeys(final List<String> spacesKeyList, final Set<String> spacesKeySet)
  {
    this.spacesKeyList = spacesKeyList;
    this.spacesKeySet = spacesKeySet;
  }

  public SpaceKeys(final List<String> spaces)
  {
    this(spaces, null);
  }

  SpaceKeys(final Set<String> spacesSet)
  {
    this(null, spacesSet);
  }

  public List<String> getList()
  {
    if (spacesKeyList == null)
    {
      // The set is a LinkedHashSet when it comes from the specification, so its insertion order
      // carries over into the list.
      spacesKeyList = new ArrayList<>(spacesKeySet);
    }
    return spacesKeyList;
  }

  public Set<String> getSet()
  {
    if (spacesKeySet == null)
    {
      // Duplicates in the list collapse in the derived set.
      spacesKeySet = new HashSet<>(spacesKeyList);
    }
    return spacesKeySet;
  }
}
