/*
 * Holds the settings of one reindex run, space keys, page ids and a tree mode flag, fixed when the
 * fluent Builder builds the instance. Getters turn unset values into empty ones, while getName and
 * toString pick the first value that is set in the order space keys, page ids, all spaces.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.reindex;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReindexConfig
{
  // ********************************* Fields *********************************

  private final String[] spaceKeys;

  /**
   * Null when unset; getPageIds then returns an empty list.
   */
  private final List<Long> pageIds;

  private final boolean treeMode;

  // ***************************** Initialization *****************************

  private ReindexConfig(final Builder builder)
  {
    // A list given to withPageIds(List) is kept as is, so it is shared with whoever passed it in.
    spaceKeys = builder.spaceKey;
    pageIds = builder.pageIds;
    treeMode = builder.treeMode;
  }

  // ********************************* Nested *********************************

  public static final class Builder
  {
    private String[] spaceKey;

    private List<Long> pageIds;

    private boolean treeMode;

    // **************************** Initialization ****************************

    public Builder withSpaceKeys(final String[] spaceKey)
    {
      // The array is copied, so later changes by the caller do not reach the config; a null
      // argument fails because its length is read.
      this.spaceKey = Arrays.copyOf(spaceKey, spaceKey.length);
      return this;
    }

    public Builder withTreeMode(final boolean treeMode)
    {
      this.treeMode = treeMode;
      return this;
    }

    // **************************** Initialization ****************************

    public ReindexConfig build()
    {
      return new ReindexConfig(this);
    }

    // **************************** Initialization ****************************

    public static Builder a()
    {
      return new Builder();
    }

    /**
     * If Utils.splitByComma yields "12" and "34", the ids become 12 and 34; any entry that is not
     * a valid long rejects the whole input and leaves the earlier page ids unchanged.
     */
    public Builder withPageIds(final String pageIds)
        throws IllegalArgumentException
    {
      final String[] strings = Utils.splitByComma(pageIds);
      final List<Long> ids = new ArrayList<Long>(strings.length);
      for (final String string : strings)
      {
        try
        {
          final long id = Long.parseLong(string);
          ids.add(id);
        }
        catch (final NumberFormatException e)
        {
          throw new IllegalArgumentException("Cannot parse '" + string
              + "' as page ID (long). Request rejected.", e);
        }
      }
      this.pageIds = ids;
      return this;
    }

    /**
     * Stores the given list itself, keeping its order; each withPageIds overload replaces ids set
     * by an earlier call.
     */
    public Builder withPageIds(final List<Long> ancestorIdsInCorrectOrder)
    {
      this.pageIds = ancestorIdsInCorrectOrder;
      return this;
    }

    public Builder withPageIds(final long pageId)
    {
      // Collections.singletonList yields an unmodifiable one-element list.
      this.pageIds = Collections.singletonList(pageId);
      return this;
    }
  }

  // **************************** Business Methods ****************************

  public String getName()
  {
    // Space keys take precedence over page ids, so a config with both is named after its spaces.
    if (spaceKeys != null)
    {
      return "Reindex projectdoc documents on spaces: "
          + Arrays.toString(spaceKeys);
    }
    else if (pageIds != null)
    {
      return "Reindex projectdoc documents : " + pageIds;
    }
    else
    {
      return "Reindex projectdoc documents on all spaces.";
    }
  }

  /**
   * Returns the stored array, not a copy, or a fresh empty array when no keys were set.
   */
  public String[] getSpaceKeys()
  {
    return spaceKeys != null ? spaceKeys : new String[0];
  }

  public List<Long> getPageIds()
  {
    return pageIds != null ? pageIds : Collections.<Long>emptyList();
  }

  /**
   * Fixed to true for every config.
   */
  public boolean isProcessOnlyCurrentPages()
  {
    return true;
  }

  public boolean isTreeMode()
  {
    return treeMode;
  }

  @Override
  public String toString()
  {
    // Same precedence as getName; with neither value set, the text reads "all spaces".
    return spaceKeys != null
        ? Arrays.toString(spaceKeys)
        : pageIds == null ? "all spaces" : pageIds.toString();
  }
}
