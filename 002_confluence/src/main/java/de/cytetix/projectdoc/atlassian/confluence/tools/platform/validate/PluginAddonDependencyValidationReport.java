package de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugin.Plugin;

import javax.annotation.Nullable;

/**
 * An entry in the validation report.
 */
public final class PluginAddonDependencyValidationReport
{
  // ********************************* Fields *********************************

  private final Status status;

  /**
   * Null only for NOT_RELEVANT reports; the other two statuses always receive a descriptor from
   * their factories.
   */
  private final @Nullable AddonDescriptor addonDescriptor;

  private final Plugin plugin;

  // ***************************** Initialization *****************************

  /**
   * The available states a plug-in validation may yield.
   */
  public enum Status
  {
    /**
     * A plug-in update is required.
     */
    UPDATE_REQUIRED(false)
    {
      // Only UPDATE_REQUIRED reads the descriptor, which is safe because its factory always
      // supplies one.
      @Override
      public void appendTo(final StringBuilder buffer,
          final AddonDescriptor addonDescriptor, final Plugin plugin)
      {
        buffer
            .append("Add-on '")
            .append(plugin.getKey())
            .append("' requires update from version ")
            .append(plugin.getPluginInformation().getVersion())
            .append(" to ")
            .append(addonDescriptor.getMinimumRequiredVersion())
            .append('.');
      }

      @Override
      public void appendTo(final I18NBean i18n, final StringBuilder buffer,
          final AddonDescriptor addonDescriptor, final Plugin plugin)
      {
        // Message arguments: {0} plug-in key, {1} installed version, {2} required minimum version.
        buffer.append(i18n.getText(
            "de.cytetix.projectdoc.atlassian.confluence.validationReport.status.updateRequired",
              new Object[]
              {
                  plugin.getKey(), plugin.getPluginInformation().getVersion(),
                  addonDescriptor.getMinimumRequiredVersion()
              }));
      }
    },

    /**
     * No plug-in update is required.
     */
    NO_UPDATE_REQUIRED(true)
    {
      @Override
      public void appendTo(final StringBuilder buffer,
          final AddonDescriptor addonDescriptor, final Plugin plugin)
      {
        buffer
            .append("Add-on '")
            .append(plugin.getKey())
            .append("' is up-to-date with version ")
            .append(plugin.getPluginInformation().getVersion())
            .append('.');
      }

      @Override
      public void appendTo(final I18NBean i18n, final StringBuilder buffer,
          final AddonDescriptor addonDescriptor, final Plugin plugin)
      {
        // Message arguments: {0} plug-in key, {1} installed version; the descriptor is not used.
        buffer.append(i18n.getText(
            "de.cytetix.projectdoc.atlassian.confluence.validationReport.status.noUpdateRequired",
              new Object[]
              {
                  plugin.getKey(), plugin.getPluginInformation().getVersion()
              }));
      }
    },

    /**
     * The plug-in is not relevant for projectdoc.
     */
    NOT_RELEVANT(true)
    {
      @Override
      public void appendTo(final StringBuilder buffer,
          final AddonDescriptor addonDescriptor, final Plugin plugin)
      {
        buffer
            .append("Add-on '")
            .append(plugin.getKey())
            .append("' is not relevant.");
      }

      @Override
      public void appendTo(final I18NBean i18n, final StringBuilder buffer,
          final AddonDescriptor addonDescriptor, final Plugin plugin)
      {
        // Message argument: {0} plug-in key; the descriptor may be null here and is ignored.
        buffer.append(i18n.getText(
            "de.cytetix.projectdoc.atlassian.confluence.validationReport.status.notRelevant",
            new Object[] { plugin.getKey() }));
      }
    };

    // --------------------------- Internal instance ---------------------------

    private final boolean valid;

    /**
     * The flag is the sole source of validity: only UPDATE_REQUIRED is constructed with false.
     */
    private Status(final boolean valid)
    {
      this.valid = valid;
    }

    // --------------------------- Abstract methods ----------------------------

    public abstract void appendTo(StringBuilder buffer,
        AddonDescriptor addonDescriptor, Plugin plugin);

    /**
     * Each constant overrides both variants, so the plain and the localized text stay in sync per
     * status.
     */
    public abstract void appendTo(I18NBean i18n, StringBuilder buffer,
        AddonDescriptor addonDescriptor, Plugin plugin);

    // -------------------------------- Methods --------------------------------

    /**
     * Checks the validity of the status of the report.
     *
     * @return <code>true</code> as long as we don't have to report that a
     *         plug-in may require an update. The two other states are
     *         considered valid.
     */
    public boolean isValid()
    {
      return valid;
    }

  }

  private PluginAddonDependencyValidationReport(final Status status,
      final @Nullable AddonDescriptor addonDescriptor, final Plugin plugin)
  {
    this.status = status;
    this.addonDescriptor = addonDescriptor;
    this.plugin = plugin;
  }

  // --------------------------------- Factory --------------------------------

  /**
   * Creates a report that tells an update is required from the installed
   * version to an allowed version.
   *
   * @param addonDescriptor
   *          the description of the plug-in to report the validity of.
   * @param plugin
   *          the plug-in instance with attributes in question.
   *
   * @return the resulting report.
   */
  public static PluginAddonDependencyValidationReport updateRequired(
      final AddonDescriptor addonDescriptor, final Plugin plugin)
  {
    return new PluginAddonDependencyValidationReport(Status.UPDATE_REQUIRED,
        addonDescriptor, plugin);
  }

  /**
   * Creates a report that tells that the installed version is up-to-date.
   *
   * @param addonDescriptor
   *          the description of the plug-in to report the validity of.
   * @param plugin
   *          the plug-in instance with attributes in question.
   *
   * @return the resulting report.
   */
  public static PluginAddonDependencyValidationReport noUpdateRequired(
      final AddonDescriptor addonDescriptor, final Plugin plugin)
  {
    return new PluginAddonDependencyValidationReport(Status.NO_UPDATE_REQUIRED,
        addonDescriptor, plugin);
  }

  /**
   * Creates a report that tells that the installed plug-in is not relevant to
   * produce any valid report.
   *
   * @param plugin
   *          the plug-in instance in question.
   */
  public static PluginAddonDependencyValidationReport notRelevant(
      final Plugin plugin)
  {
    // No descriptor exists for an irrelevant plug-in, so null is stored; only NOT_RELEVANT's
    // renderers may rely on that.
    return new PluginAddonDependencyValidationReport(Status.NOT_RELEVANT, null,
        plugin);
  }

  // ********************************* Methods ********************************

  /**
   * Indicates that this report is valid if an update is not required. Note that
   * not relevant in this context means valid, as any add-on version is
   * sufficient.
   *
   * @return <code>true</code> if the add-on's version in this report is
   *         accepted as required by projectdoc
   */
  public boolean isValid()
  {
    // Validity is delegated entirely to the status, so NOT_RELEVANT and NO_UPDATE_REQUIRED both
    // count as valid.
    return status.isValid();
  }

  // -------------------------------- toString --------------------------------

  /**
   * Appends the message corresponding to the status to the given buffer.
   *
   * @param i18n
   *          the provider of locale specific messages.
   * @param buffer
   *          the buffer to append the message to.
   */
  public void appendTo(final I18NBean i18n, final StringBuilder buffer)
  {
    // The descriptor may be null here; each status renderer decides whether it reads it.
    status.appendTo(i18n, buffer, addonDescriptor, plugin);
  }

  /**
   * Provides an internationalized string representation of this report.
   *
   * @param i18n
   *          the provider of locale specific messages.
   *
   * @return a string representation of this report.
   */
  public String toString(final I18NBean i18n)
  {
    final StringBuilder buffer = new StringBuilder();
    appendTo(i18n, buffer);
    return buffer.toString();
  }

  /**
   * Appends the message corresponding to the status to the given buffer.
   *
   * @param buffer
   *          the buffer to append the message to.
   */
  public void appendTo(final StringBuilder buffer)
  {
    status.appendTo(buffer, addonDescriptor, plugin);
  }

  // ******************************* Overrides ********************************

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder();
    appendTo(buffer);
    return buffer.toString();
  }
}
