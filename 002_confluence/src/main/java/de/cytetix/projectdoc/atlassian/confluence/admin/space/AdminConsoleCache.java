package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.spaces.Space;

import java.util.HashMap;
import java.util.Map;

/**
 * Access to the space admin console instances per space.
 * <p>
 * Only consoles that report themselves as cachable are stored, keyed by the
 * key of their space.
 */
public class AdminConsoleCache
{
  // ****************************** Static Fields *****************************

  public static final String      KEY             = AdminConsoleCache.class
                                                      .getName();

  // ********************************* Fields *********************************

  private final Map<String, SpaceAdminConsole> cache           =
      new HashMap<String, SpaceAdminConsole>();

  // ****************************** Initializer *******************************

  AdminConsoleCache()
  {
    // package private constructor
  }

  // ********************************* Methods ********************************

  SpaceAdminConsole getConsoleForSpace(final String spaceKey)
  {
    // Returns null for spaces whose console was never stored or was not cachable.
    return cache.get(spaceKey);
  }

  SpaceAdminConsole removeConsoleForSpace(final String spaceKey)
  {
    return cache.remove(spaceKey);
  }

  void setConsoleForSpace(final SpaceAdminConsole console)
  {
    if (console.isConsoleCachable())
    {
      final Space space = console.getSpace();
      // A console without a space is stored under a null key, which HashMap accepts.
      final String key = space != null ? space.getKey() : null;
      // A later cachable console for the same space replaces the earlier one.
      cache.put(key, console);
    }
  }
}
