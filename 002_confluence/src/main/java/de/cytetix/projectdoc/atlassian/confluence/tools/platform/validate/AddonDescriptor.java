package de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginState;

import de.cytetix.projectdoc.atlassian.confluence.tools.platform.Version;

import java.util.function.Predicate;

/**
 * A descriptor of an add-on to identify the add-on and assess the version
 * installed versus the version depended upon.
 */
public final class AddonDescriptor
{
  // ********************************* Fields *********************************

  private final String key;

  private final Version minimumRequiredVersion;

  private final Predicate<Plugin> identifyPluginPredicate;

  private final Predicate<Plugin> acceptPluginPredicate;

  // ***************************** Initialization *****************************

  private AddonDescriptor(final String key, final Version minimumRequiredVersion)
  {
    this.key = key;
    this.minimumRequiredVersion = minimumRequiredVersion;
    // Both predicates are built once here and read key and minimumRequiredVersion, so those fields
    // must be assigned before these two calls.
    this.identifyPluginPredicate = createIdentifyPluginPredicate();
    this.acceptPluginPredicate = createAcceptPluginPredicate();
  }

  private Predicate<Plugin> createIdentifyPluginPredicate()
  {
    return plugin ->
    {
      // Disabled plug-ins never match, even with the right key, so they are neither validated nor
      // reported.
      final boolean enabled = plugin.getPluginState() == PluginState.ENABLED;
      return enabled && key.equals(plugin.getKey());
    };
  }

  private Predicate<Plugin> createAcceptPluginPredicate()
  {
    return plugin ->
    {
      final String pluginVersionString = plugin.getPluginInformation()
          .getVersion();
      // The version is parsed on every test; a plug-in version string that Version.fromString
      // cannot handle surfaces here, not at construction time.
      final Version pluginVersion = Version.fromString(pluginVersionString);
      // Equal versions are accepted: a plug-in at exactly the minimum passes.
      return pluginVersion.isAtLeastMatching(minimumRequiredVersion);
    };
  }

  // --------------------------------- Factory --------------------------------

  /**
   * Creates a representation of an add-on to be identified and assessed for its
   * versions.
   *
   * @param key
   *          the plug-in key this descriptor takes care of.
   * @param minimumRequiredVersion
   *          the minimum version that will be acceptable.
   *
   * @return the descriptor for the given parameters.
   */
  public static AddonDescriptor create(final String key,
      final String minimumRequiredVersion)
  {
    // The minimum version string is parsed eagerly, so a malformed requirement fails when the
    // descriptor is created.
    return new AddonDescriptor(key, Version.fromString(minimumRequiredVersion));
  }

  // ********************************* Methods ********************************

  /**
   * The plug-in key of the add-on to identify plug-in instances that may impact
   * projectdoc.
   *
   * @return the plug-in key of the add-on this descriptor takes care of.
   */
  public String getKey()
  {
    return key;
  }

  /**
   * Retrieves the minimum required version for this add-on to be compatible
   * with projectdoc.
   *
   * @return the lowest version possible that is still compatible.
   */
  public Version getMinimumRequiredVersion()
  {
    return minimumRequiredVersion;
  }

  /**
   * Retrieves the predicate to test if the described add-on matches an instance
   * of a plug-in. This predicate will only make the judgement of the id of the
   * add-on. If the add-on is enabled, then its id, otherwise false.
   *
   * @return the predicate that tests if the add-on matches the plug-in instance
   *         passed in by id.
   */
  public Predicate<Plugin> getIdentifyPluginPredicate()
  {
    return identifyPluginPredicate;
  }

  /**
   * Provides a predicate to verify the version of the add-on based on
   * {@link #getKey()}.
   *
   * @return the predicate to ensure the minimum required version is met by the
   *         plug-in.
   */
  public Predicate<Plugin> getAcceptPluginPredicate()
  {
    return acceptPluginPredicate;
  }

  // ******************************* Overrides ********************************

  @Override
  public String toString()
  {
    // Example: key "a.b" with minimum 2.1 renders as "a.b >= 2.1".
    return key + " >= " + minimumRequiredVersion;
  }
}
