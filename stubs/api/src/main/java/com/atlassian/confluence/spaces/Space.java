/* Stand-in for Confluence's Space (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;

import java.util.ArrayList;
import java.util.List;

/**
 * A space: its key, name, home page, description and permissions. A key that
 * starts with {@code ~} is the personal space of the user of that name.
 */
public class Space extends ConfluenceEntityObject
{
  // ********************************* Fields *********************************

  private final String key;

  private String name;

  private Page homePage;

  private final SpaceDescription description = new SpaceDescription(this);

  private final List<SpacePermission> permissions = new ArrayList<>();

  /**
   * Always CURRENT in this stub, so isArchived is never true and isIndexable always is; in
   * Confluence a space can be archived.
   */
  private final SpaceStatus spaceStatus = SpaceStatus.CURRENT;

  private SpaceGroup spaceGroup;

  // ****************************** Initializers ******************************

  /**
   * Creates a space of the key, named by its key.
   */
  public Space(final String key)
  {
    this.key = key;
    this.name = key;
  }

  // ********************************* Methods ********************************

  /**
   * Tells whether the text may be a space key: letters and digits, or
   * {@code ~} followed by a user name.
   */
  public static boolean isValidSpaceKey(final String key)
  {
    return key != null && (key.matches("[A-Za-z0-9]+") || key.matches("~\\S+"));
  }

  public String getKey()
  {
    return key;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Names the space (the host names a space created from a space blueprint).
   */
  public void setName(final String name)
  {
    this.name = name;
  }

  public String getDisplayTitle()
  {
    return name;
  }

  public Page getHomePage()
  {
    return homePage;
  }

  public void setHomePage(final Page homePage)
  {
    this.homePage = homePage;
  }

  public SpaceDescription getDescription()
  {
    return description;
  }

  /**
   * Returns the permissions granted in the space.
   */
  public List<SpacePermission> getPermissions()
  {
    return permissions;
  }

  public boolean isPersonal()
  {
    return key.startsWith("~");
  }

  public SpaceType getSpaceType()
  {
    return isPersonal() ? SpaceType.PERSONAL : SpaceType.GLOBAL;
  }

  /**
   * Returns the name of the space type, {@code global} or {@code personal}.
   */
  public String getType()
  {
    return getSpaceType().toString();
  }

  public SpaceStatus getSpaceStatus()
  {
    return spaceStatus;
  }

  public boolean isArchived()
  {
    return spaceStatus == SpaceStatus.ARCHIVED;
  }

  /**
   * Tells whether the content of the space goes into the search index: that of
   * current spaces does.
   */
  public boolean isIndexable()
  {
    return spaceStatus == SpaceStatus.CURRENT;
  }

  /**
   * Returns the group of the space, or {@code null} if it is in none.
   */
  public SpaceGroup getSpaceGroup()
  {
    return spaceGroup;
  }

  /**
   * Returns {@code /display/<key>}.
   */
  public String getUrlPath()
  {
    return "/display/" + key;
  }

  @Override
  public String toString()
  {
    return key;
  }
}
