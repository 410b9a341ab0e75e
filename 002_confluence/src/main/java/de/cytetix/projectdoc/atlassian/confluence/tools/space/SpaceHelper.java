package de.cytetix.projectdoc.atlassian.confluence.tools.space;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;

import java.util.Collection;

/**
 * Helps to determine, if a string has a space key or not.
 */
public final class SpaceHelper
{
  /**
   * A snapshot of current space keys taken at creation; spaces added or removed later are not
   * reflected.
   */
  private final Collection<String> allSpaceKeys;

  private SpaceHelper(final Collection<String> allSpaceKeys)
  {
    this.allSpaceKeys = allSpaceKeys;
  }

  /**
   * Creates a new helper instance.
   * 
   * @param spaceManager
   *          the current space manager: we need to check, if the spaces exist
   *          or not.
   * @return the newly created helper instance, never <code>null</code>.
   */
  public static SpaceHelper create(final SpaceManager spaceManager)
  {
    return new SpaceHelper(spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT));
  }

  /**
   * Determines, if the provided string starts with a potential space key and
   * whether the corresponding space exists.
   * 
   * @param pageTitleWithOrWithoutSpaceKey
   *          the page title with or potentially without a space key.
   * @return <code>true</code> if and only if the page title has a space key.
   */
  public boolean hasSpaceKey(final String pageTitleWithOrWithoutSpaceKey)
  {
    final int delimiterIndex = pageTitleWithOrWithoutSpaceKey.indexOf('.');
    // Index zero (a leading dot) or no dot at all gives false, so the key part is never empty.
    // Example: "ABC.Home" tests "ABC", and "ABC.x.y" also tests only "ABC".
    if (delimiterIndex > 0)
    {
      final String potentialSpaceKey = pageTitleWithOrWithoutSpaceKey.substring(
          0, delimiterIndex);

      return allSpaceKeys.contains(potentialSpaceKey);
    }
    else
    {
      return false;
    }
  }
}
