package de.cytetix.projectdoc.atlassian.confluence.tools.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.google.common.base.Preconditions;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.SpaceOrNullComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceKeysSpecification
{
  // ********************************* Constants ******************************

  /**
   * The key of the property in the {@link ConversionContext} that contains the
   * {@link SpaceKeysSpecification} instance.
   */
  public static final String KEY = SpaceKeysSpecification.class.getName();

  private static final Logger LOG = LoggerFactory
      .getLogger(SpaceKeysSpecification.class);

  public static final String ALL_SPACES = "@all";
  public static final String SELF = "@self";

  // ********************************* Types **********************************

  /**
   * Used macro. Affects on how the reference to spaces with specified tags is
   * determined.
   */
  public enum Mode
  {
    /**
     * The mode for macros that search in spaces and require access to the
     * {@link Space} objects.
     */
    SEARCH_SPACE("search-space"),
    /**
     * The mode for macros that determine the aggregating space from the which
     * the pages are collected.
     */
    DELEGATE_SPACE("delegate-space"),

    /**
     * The mode for macros that collect spaces but navigate directly to the page
     * in the specific space.
     */
    REFERENCE_SPACE("reference-space");

    // -------------------------- INSTANCE ----------------------------------

    /**
     * The name of the property on the project page that drives space selection
     * for this navigation mode.
     */
    private final String propertyName;

    private Mode(final String propertyName)
    {
      this.propertyName = propertyName;
    }

    /**
     * Returns the name of the property on the project page that drives space
     * selection for this navigation mode.
     *
     * @return the name of the property.
     */
    public String getPropertyName()
    {
      return propertyName;
    }

    @Override
    public String toString()
    {
      return super.toString() + ": " + propertyName;
    }
  }

  /**
   * Provides the necessary objects to be able to determine space keys based on
   * appropriate configurations.
   */
  public static final class SpecificationContext
  {
    // ******************************** Attributes *******************************

    private final Mode mode;

    private final SpaceManager spaceManager;

    private final LabelManager labelManager;

    private final ConversionContext conversionContext;

    // ******************************* Initialization ****************************

    /**
     * Constructor.
     * 
     * @param mode
     *          the mode used.
     * @param spaceManager
     *          the space manager.
     * @param labelManager
     *          the label manager.
     * @param conversionContext
     *          the rendering context.
     */
    public SpecificationContext(final Mode mode,
        final SpaceManager spaceManager, final LabelManager labelManager,
        final ConversionContext conversionContext)
    {
      // The conversion context alone may be null; init and the fallback to the current space then
      // do without it.
      this.mode = Preconditions.checkNotNull(mode);
      this.spaceManager = Preconditions.checkNotNull(spaceManager);
      this.labelManager = Preconditions.checkNotNull(labelManager);
      this.conversionContext = conversionContext;
    }
  }

  // ********************************* Fields *********************************

  // ------------------------------ CONFIGURATION -----------------------------

  /**
   * The context for this specification.
   */
  private final SpecificationContext context;

  private final String specifiedSpaceKey;

  private final String specifiedSpaceKeys;

  // ------------------------------ TEMPORARY ---------------------------------

  private boolean requestIsBasedOnAllSpaces;

  private final Set<String> includedSpaceKeys = new LinkedHashSet<>();

  private final Set<String> excludedSpaceKeys = new HashSet<>();

  private final Set<String> includedByTagSpaceKeys = new LinkedHashSet<>();

  private final Set<String> excludedByTagSpaceKeys = new HashSet<>();

  private SpaceKeys cachedSpaceKeysForQuery;

  private SpaceKeys cachedSpaceKeys;

  // ----------------------------------- GLOBAL -------------------------------

  private boolean unknownTagEncountered;

  // ****************************** Initialization ****************************

  private SpaceKeysSpecification(final SpecificationContext context,
      final String spaceKey, final String spaceKeys)
  {
    this.context = context;
    this.specifiedSpaceKey = spaceKey;
    this.specifiedSpaceKeys = spaceKeys;

    init();
  }

  /**
   * Built from keys the caller has already validated: context stays null and init is skipped, so
   * no parsing or lookup takes place.
   */
  private SpaceKeysSpecification(final String spaceKey)
  {
    this.context = null;
    this.specifiedSpaceKey = spaceKey;
    this.specifiedSpaceKeys = "";
  }

  private SpaceKeysSpecification(final Collection<String> spaceKeys)
  {
    this.context = null;
    this.specifiedSpaceKey = null;
    this.specifiedSpaceKeys = "";

    includedSpaceKeys.addAll(spaceKeys);
  }

  /**
   * Entries are split on commas. A one-character entry is always a literal key, so "!" or "#"
   * alone is added as a key. "!#" followed by a name excludes by tag, "!" followed by a name
   * excludes a key, "#" followed by a name includes by tag, and anything else is included as is.
   */
  private void init()
  {
    if (StringUtils.isNotBlank(specifiedSpaceKey))
    {
      includedSpaceKeys.add(specifiedSpaceKey);
    }
    if (StringUtils.isNotBlank(specifiedSpaceKeys))
    {
      final String[] spaceKeys = Utils.splitByComma(specifiedSpaceKeys);

      for (final String spaceKey : spaceKeys)
      {
        if (ALL_SPACES.equals(spaceKey))
        {
          requestIsBasedOnAllSpaces = true;
        }
        else if (SELF.equals(spaceKey))
        {
          // "@self" needs a conversion context tied to a space; otherwise it contributes nothing
          // and only a warning is logged.
          if (context.conversionContext != null)
          {
            final String contextSpaceKey = context.conversionContext
                .getSpaceKey();
            if (StringUtils.isNotBlank(contextSpaceKey))
            {
              includedSpaceKeys.add(contextSpaceKey);
            }
            else
            {
              LOG.warn(
                  "Cannot determine current space for space specification {} since provided context is not associated with a space.",
                  SELF);
            }
          }
          else
          {
            LOG.warn(
                "Cannot determine current space for space specification {} since no context is provided.\n{}",
                SELF, LoggingUtils.getCytetixStackTrace());
          }
        }
        else
        {
          if (spaceKey.length() > 1)
          {
            final char mark = spaceKey.charAt(0);
            if ('!' == mark)
            {
              // "!#" with no tag name after it falls through and excludes the literal key "#".
              if (spaceKey.length() > 2 && '#' == spaceKey.charAt(1))
              {
                final String spaceTag = spaceKey.substring(2);
                addTaggedSpaceKeys(excludedByTagSpaceKeys, spaceTag);
              }
              else
              {
                excludedSpaceKeys.add(spaceKey.substring(1));
              }
            }
            else if ('#' == mark)
            {
              final String spaceTag = spaceKey.substring(1);
              // Once set, the flag stays true: it records that at least one include tag matched no
              // space.
              unknownTagEncountered = !addTaggedSpaceKeys(includedByTagSpaceKeys,
                  spaceTag) || unknownTagEncountered;
            }
            else
            {
              includedSpaceKeys.add(spaceKey);
            }
          }
          else
          {
            includedSpaceKeys.add(spaceKey);
          }
        }
      }
    }
  }

  private boolean addTaggedSpaceKeys(final Set<String> spaceKeys,
      final String spaceTag)
  {
    // Tags are looked up as team-namespace labels on spaces.
    final Label label = new Label(spaceTag, Namespace.TEAM);
    final List<Space> spaces = context.labelManager.getSpacesWithLabel(label);
    if (spaces.isEmpty())
    {
      return false;
    }
    else
    {
      // The sort gives a stable key order within one tag, since the target sets keep insertion
      // order. It sorts the list the label manager returned, in place.
      spaces.sort(SpaceKeyComparator.INSTANCE);
      for (final Space space : spaces)
      {
        spaceKeys.add(space.getKey());
      }
      return true;
    }
  }

  // ****************************** Business Methods **************************

  // --- In/Excluded ------------------------------------------

  /**
   * Checks if the parameters require an access to all of the spaces in the
   * Confluence instance.
   * 
   * @return <code>true</code> if and only if all spaces are requested and no
   *         space is excluded.
   */
  public boolean isRequestsBasedOnAllSpaces()
  {
    // Any exclusion means the request no longer covers every space, even with "@all".
    return requestIsBasedOnAllSpaces && !hasExclusions();
  }

  /** Checks if at least one space has been included during initialization. */
  private boolean hasInclusions()
  {
    return !includedSpaceKeys.isEmpty() || !includedByTagSpaceKeys.isEmpty();
  }

  /** Checks if at least one space has been excluded during initialization. */
  private boolean hasExclusions()
  {
    return !excludedSpaceKeys.isEmpty() || !excludedByTagSpaceKeys.isEmpty();
  }

  /**
   * Checks if a space is included.
   * 
   * @param spaceKey
   *          the space's key to check.
   * @return <code>true</code> if the specified space is to be included.
   */
  public boolean isIncluded(final String spaceKey)
  {
    // Exclusions always win over inclusions, whether explicit or by tag.
    return (includedSpaceKeys.contains(spaceKey)
        || includedByTagSpaceKeys.contains(spaceKey))
        && !excludedSpaceKeys.contains(spaceKey)
        && !excludedByTagSpaceKeys.contains(spaceKey);
  }

  /** @return <code>true</code> if the specified space is to be excluded. */
  public boolean isExcluded(final String spaceKey)
  {
    // excluded explicitly or by tag.
    return excludedSpaceKeys.contains(spaceKey)
        || excludedByTagSpaceKeys.contains(spaceKey);
  }

  // --- Calculation ------------------------------------------

  /**
   * Calculates the set of space keys for query. This can be empty.
   * 
   * @return the list of space keys to reduced the query to, may be empty.
   */
  public SpaceKeys calcSpaceKeysForQuery()
  {
    if (cachedSpaceKeysForQuery == null)
    {
      // The result is computed once and cached, so later changes to spaces or labels are not seen
      // by this instance.
      final Set<String> spaceKeys = calcSpaceKeysForQueryInternal(true);
      cachedSpaceKeysForQuery = new SpaceKeys(spaceKeys);
    }

    return cachedSpaceKeysForQuery;
  }

  /**
   * Calculates the set of space keys. This can be empty.
   * 
   * @return the list of space keys to limit the result, may be empty.
   */
  public SpaceKeys calcSpaceKeys()
  {
    if (cachedSpaceKeys == null)
    {
      final Set<String> spaceKeys = calcSpaceKeysForQueryInternal(false);
      cachedSpaceKeys = new SpaceKeys(spaceKeys);
    }

    return cachedSpaceKeys;
  }

  private Set<String> calcSpaceKeysForQueryInternal(final boolean forQuery)
  {
    // Created from already validated space keys.
    if (context == null)
    {
      // Validated keys are returned without lookup or exclusion handling.
      if (specifiedSpaceKey != null)
      {
        return Collections.singleton(specifiedSpaceKey);
      }
      else
      {
        return new LinkedHashSet<>(includedSpaceKeys);
      }
    }

    // "@all", or a spec that names no inclusion at all, starts from every current space.
    if (requestIsBasedOnAllSpaces || (!hasInclusions() && !unknownTagEncountered))
    {
      if (excludedSpaceKeys.isEmpty() && excludedByTagSpaceKeys.isEmpty())
      {
        // An empty set tells query callers to apply no space restriction, while plain callers get
        // every key listed.
        if (forQuery)
        {
          return Collections.emptySet();
        }
        else
        {
          // The tree set keeps the key list sorted.
          return SpaceOrNullComparator.createTreeSet(
              context.spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT));
        }
      }

      final Set<String> allSpaceKeys = SpaceOrNullComparator
          .createTreeSet(context.spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT));

      allSpaceKeys.removeAll(excludedSpaceKeys);
      allSpaceKeys.removeAll(excludedByTagSpaceKeys);

      return allSpaceKeys;
    }
    // else: there are inclusions, but not all spaces

    final Set<String> allIncluded = new LinkedHashSet<>(includedSpaceKeys);
    allIncluded.addAll(includedByTagSpaceKeys);
    allIncluded.removeAll(excludedSpaceKeys);
    allIncluded.removeAll(excludedByTagSpaceKeys);

    // validate inclusions
    for (final Iterator<String> i = allIncluded.iterator(); i.hasNext();)
    {
      final String spaceKey = i.next();

      // Keys that resolve to no existing space are dropped, so the inclusion set can become empty
      // here.
      final Space space = context.spaceManager.getSpace(spaceKey);
      if (space == null)
      {
        i.remove();
      }
    }

    if (allIncluded.isEmpty())
    {
      // If only unknown tags were requested, the marker "__NONE__" names no space and so yields an
      // empty result rather than falling back to the current space.
      if (unknownTagEncountered && includedSpaceKeys.isEmpty() && includedByTagSpaceKeys.isEmpty())
      {
        allIncluded.add("__NONE__");
        return allIncluded;
      }
      // Otherwise an empty result falls back to the current space when the context has one, and
      // stays empty when it does not.
      if (context.conversionContext != null)
      {
        final String currentSpace = context.conversionContext.getSpaceKey();
        if (currentSpace != null)
        {
          allIncluded.add(currentSpace);
        }
      }
    }

    return allIncluded;
  }

  // --- Parsing ----------------------------------------------

  public static SpaceKeysSpecification fromString(
      final SpecificationContext context, final String spaceKey,
      final String specification)
  {
    return new SpaceKeysSpecification(context, spaceKey, specification);
  }

  public static SpaceKeysSpecification fromValidatedSpaceKeys(
      final List<String> spaceKeys)
  {
    return new SpaceKeysSpecification(spaceKeys);
  }

  public static SpaceKeysSpecification fromValidatedSpaceKey(
      final String spaceKey)
  {
    return new SpaceKeysSpecification(spaceKey);
  }

  public static SpaceKeysSpecification fromValidatedSpaceKey(
      final ConversionContext conversionContext, final String spaceKey)
  {
    // A blank key is replaced by the context's space key, which may be null; conversionContext
    // must then be non-null.
    final String normalizedSpaceKey = StringUtils.isNotBlank(spaceKey)
        ? spaceKey
        : conversionContext.getSpaceKey();
    return fromValidatedSpaceKey(normalizedSpaceKey);
  }

  @Override
  public String toString()
  {
    return "specifiedSpaceKey=" + specifiedSpaceKey + ", specifiedSpaceKeys="
        + specifiedSpaceKeys;
  }
}
