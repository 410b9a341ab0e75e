/* Stand-in for Confluence's DefaultSaveContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

/**
 * A save context built with its builder. The stand-in host sends no
 * notifications, and its page manager publishes no events (the host does, for
 * the edits it serves), so a save context only tells whether the last modifier
 * is updated.
 */
public class DefaultSaveContext implements SaveContext
{
  // ******************************** Constants *******************************

  /**
   * A save by a user: the last modifier is updated.
   */
  public static final SaveContext DEFAULT = builder().build();

  // ********************************* Fields *********************************

  private final boolean updateLastModifier;

  private final boolean suppressEvents;

  // ****************************** Initializers ******************************

  private DefaultSaveContext(final Builder builder)
  {
    this.updateLastModifier = builder.updateLastModifier;
    this.suppressEvents = builder.suppressEvents;
  }

  public static Builder builder()
  {
    return new Builder();
  }

  // ********************************* Methods ********************************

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
   * Builds a save context; by default the last modifier is updated.
   */
  public static final class Builder
  {
    private boolean updateLastModifier = true;

    private boolean suppressEvents;

    private Builder()
    {
    }

    /**
     * Has no effect: the host sends no notifications.
     */
    public Builder suppressNotifications(final boolean suppressNotifications)
    {
      return this;
    }

    public Builder updateLastModifier(final boolean updateLastModifier)
    {
      this.updateLastModifier = updateLastModifier;
      return this;
    }

    /**
     * Has no effect: the page manager publishes no events.
     */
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
