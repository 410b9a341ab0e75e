package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The configuration of a rebuilding task.
 *
 */
public class RefreshSpacesConfig
{
  private final String taskName;

  private final String taskSubject;

  private final List<String> spaceKeys;

  private final boolean adminAccessIsAlreadyChecked;

  private final DocumentProcessingMode mode;

  // --- construction ---------------------------------------------------------

  /**
   * Creates a new configuration instance.
   *
   * @param builder the builder with all data.
   */
  private RefreshSpacesConfig(final Builder builder)
  {
    this.taskName = builder.taskName;
    this.taskSubject = builder.taskSubject;
    this.adminAccessIsAlreadyChecked = builder.adminAccessIsAlreadyChecked;
    this.spaceKeys = builder.spaceKeys;
    this.mode = builder.mode;
  }

  public static final class Builder
  {
    private final String taskName;

    private final String taskSubject;

    private final boolean adminAccessIsAlreadyChecked;

    private List<String> spaceKeys;

    private DocumentProcessingMode mode;

    private Builder(final String taskName, final String taskSubject,
        final boolean adminAccessIsAlreadyChecked)
    {
      this.taskName = taskName;
      this.taskSubject = taskSubject;
      this.adminAccessIsAlreadyChecked = adminAccessIsAlreadyChecked;
    }

    /**
     * A null argument leaves any keys set earlier in place, so calling it with null never clears
     * them. The list is kept by reference, not copied.
     */
    public Builder withSpaceKeys(@Nullable List<String> spaceKeys)
    {
      if (spaceKeys != null)
      {
        this.spaceKeys = spaceKeys;
      }
      return this;
    }

    /**
     * Null is accepted here. build() then turns it into REFRESH.
     */
    public Builder withMode(DocumentProcessingMode mode)
    {
      this.mode = mode;
      return this;
    }

    /**
     * The name, subject and admin-check flag are fixed at creation. Space keys and mode are
     * optional.
     */
    public static Builder a(String taskName, String taskSubject,
        boolean adminAccessIsAlreadyChecked)
    {
      return new Builder(taskName, taskSubject, adminAccessIsAlreadyChecked);
    }

    /**
     * Fills in defaults: an empty space key list when none were set, and REFRESH when no mode was
     * set. The built config therefore never holds a null key list or mode.
     */
    public RefreshSpacesConfig build()
    {
      if (spaceKeys == null)
      {
        spaceKeys = new ArrayList<String>(0);
      }

      if (mode == null)
      {
        mode = DocumentProcessingMode.REFRESH;
      }

      return new RefreshSpacesConfig(this);
    }

  }

  // --- business -------------------------------------------------------------

  /**
   * @return the name of the task to be executed.
   */
  public String getTaskName()
  {
    return taskName;
  }

  /**
   * @return the subject name of the task to be executed.
   */
  public String getTaskSubject()
  {
    return taskSubject;
  }

  /**
   * @return {@code true} if the access to execute admin tasks is already
   *         checked.
   */
  public boolean isAdminAccessIsAlreadyChecked()
  {
    return adminAccessIsAlreadyChecked;
  }

  /**
   * @return the keys of spaces to be processed during the rebuilding action.
   */
  public List<String> getSpaceKeys()
  {
    return spaceKeys;
  }

  /**
   * @return the mode in which the document contents will be processed.
   */
  public DocumentProcessingMode getMode()
  {
    return mode;
  }

  /**
   * Calculates the verb of the refresh action from the processing mode.
   *
   * @return the verb describing the refresh action to be executed.
   */
  public String calcVerb()
  {
    // Uses the enum constant name, for example REFRESH, as the verb.
    return mode.name();
  }

  // --- object --

  @Override
  public String toString()
  {
    // Only the space keys and the mode are rendered. The task name, subject and admin flag are
    // left out.
    return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
        .append("space-keys", spaceKeys)
        .append("mode", mode)
        .toString();
  }

}
