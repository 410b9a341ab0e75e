/* Stand-in for Confluence's ConfluenceEntityObject (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

/**
 * An entity stored by the host: its id (0 until stored), who created and last
 * modified it, and when.
 */
public class ConfluenceEntityObject implements Cloneable
{
  // ********************************* Fields *********************************

  private long id;

  private Date creationDate;

  private Date lastModificationDate;

  private ConfluenceUser creator;

  private ConfluenceUser lastModifier;

  // ********************************* Methods ********************************

  public long getId()
  {
    return id;
  }

  public void setId(final long id)
  {
    this.id = id;
  }

  public String getIdAsString()
  {
    return String.valueOf(id);
  }

  /**
   * Tells whether the entity has been stored, i.e. has an id.
   */
  public boolean isPersistent()
  {
    return id != 0;
  }

  public Date getCreationDate()
  {
    return creationDate;
  }

  public void setCreationDate(final Date creationDate)
  {
    this.creationDate = creationDate;
  }

  public Date getLastModificationDate()
  {
    return lastModificationDate;
  }

  public void setLastModificationDate(final Date lastModificationDate)
  {
    this.lastModificationDate = lastModificationDate;
  }

  public ConfluenceUser getCreator()
  {
    return creator;
  }

  public void setCreator(final ConfluenceUser creator)
  {
    this.creator = creator;
  }

  public ConfluenceUser getLastModifier()
  {
    return lastModifier;
  }

  public void setLastModifier(final ConfluenceUser lastModifier)
  {
    this.lastModifier = lastModifier;
  }

  /**
   * Returns a shallow copy of the entity.
   */
  @Override
  public ConfluenceEntityObject clone()
  {
    try
    {
      return (ConfluenceEntityObject) super.clone();
    }
    catch (final CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
