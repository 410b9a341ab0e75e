/* Stand-in for Confluence's DefaultSaveContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

/**
 * A save context built with its builder.
 */
public class DefaultSaveContext implements SaveContext
{
  // ******************************** Constants *******************************

  /**
   * A save by a user: notifications and events are sent and the last
   * modifier is updated.
   */
  public static final SaveContext DEFAULT = builder().build();

  // ********************************* Fields *********************************

  private final boolean suppressNotifications;

  private final boolean updateLastModifier;

  private final boolean suppressEvents;

  // ****************************** Initializers ******************************

  private DefaultSaveContext(final Builder builder)
  {
    this.suppressNotifications = builder.suppressNotifications;
    this.updateLastModifier = builder.updateLastModifier;
    this.suppressEvents = builder.suppressEvents;
  }

  public static Builder builder()
  {
    return new Builder();
  }

  // ********************************* Methods ********************************

  @Override
  public boolean isSuppressNotifications()
  {
    return suppressNotifications;
  }

  @Override
  public boolean isUpdateLastModifier()
  {
    return updateLastModifier;
  }

  @Override
  public boolean isSuppressEvents()
  {
    return suppressEvents;
  }

  // ****************************** Inner Classes *****************************

  /**
   * Builds a save context; by default nothing is suppressed and the last
   * modifier is updated.
   */
  public static final class Builder
  {
    private boolean suppressNotifications;

    private boolean updateLastModifier = true;

    private boolean suppressEvents;

    private Builder()
    {
    }

    public Builder suppressNotifications(final boolean suppressNotifications)
    {
      this.suppressNotifications = suppressNotifications;
      return this;
    }

    public Builder updateLastModifier(final boolean updateLastModifier)
    {
      this.updateLastModifier = updateLastModifier;
      return this;
    }

    public Builder suppressEvents(final boolean suppressEvents)
    {
      this.suppressEvents = suppressEvents;
      return this;
    }

    public SaveContext build()
    {
      return new DefaultSaveContext(this);
    }
  }
}
