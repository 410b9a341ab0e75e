package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import com.atlassian.confluence.core.ContentEntityObject;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import javax.annotation.Nullable;

/**
 * Utility to check the state of the debugging mode for the documentation.
 *
 */
public final class DocumentationDebuggingMode
{
  // ********************************* Fields *********************************

  /**
   * Flag to switch debugging mode on and off for this space. In debugging mode
   * a debugging view on the complete projectdoc documentation is rendered.
   */
  public static final PropertyName DEBUG_MODE =
      new PropertyName("projectdoc.debug-mode");

  /**
   * Flag to control user access to the rendered debugging page.
   */
  public static final PropertyName DEBUG_MODE_ACCESS =
      new PropertyName("projectdoc.debug-mode.access");

  /**
   * Access value that opens the debugging view to every user, whatever their permissions.
   */
  public static final String DEBUG_MODE_ACCESS_ALWAYS = "always";

  /**
   * Access value, also the default, that limits the debugging view to users with write access.
   */
  public static final String DEBUG_MODE_ACCESS_WRITE = "write";

  /**
   * The console to access configuration properties.
   */
  private final SpaceAdminConsole console;

  // **************************** Initialization ******************************

  /**
   * Default constructor.
   *
   * @param console the console to access configuration properties.
   */
  public DocumentationDebuggingMode(final SpaceAdminConsole console)
  {
    this.console = console;
  }

  // ****************************** Inquirers *********************************

  /**
   * Check if the documentation is rendered in debugging mode.
   *
   * @param console the console to access configuration properties.
   * @param user the current user.
   * @param page the currently visited page.
   * @return {@code true} if the debugging mode is active and the user has
   *         access rights, {@code false} otherwise.
   */
  public static boolean isDebugModeActive(final SpaceAdminConsole console,
      final ProjectdocUser user, final ContentEntityObject page)
  {
    final DocumentationDebuggingMode debugging =
        new DocumentationDebuggingMode(console);
    return debugging.isDebugModeActive(user, page);
  }

  /**
   * Check if the documentation is rendered in debugging mode.
   *
   * @param user the current user.
   * @param contentEntityObject the currently visited page.
   * @return {@code true} if the debugging mode is active and the user has
   *         access rights, {@code false} otherwise.
   */
  public boolean isDebugModeActive(@Nullable final ProjectdocUser user,
      @Nullable final ContentEntityObject contentEntityObject)
  {
    final boolean debugMode =
        console.getPropertyAsBoolean(DEBUG_MODE.getName(), false);
    if (debugMode)
    {
      final String access =
          console.getPropertyAsString(DEBUG_MODE_ACCESS.getName(),
              DEBUG_MODE_ACCESS_WRITE);
      // Any access value other than "write" grants access to everyone, so an unknown or misspelled
      // value opens the view as widely as "always".
      if (DEBUG_MODE_ACCESS_WRITE.equals(access))
      {
        // With a page, write permission on that page decides; without one, only system
        // administrators get access. A null user is always denied in the write mode.
        if (contentEntityObject != null)
        {
          return user != null && user.hasPermissionsToWrite(contentEntityObject);
        }
        return user != null && user.isSystemAdministrator();
      }
      else
      {
        return true;
      }
    }

    // Debugging is off by default when the property is missing.
    return false;
  }
}
