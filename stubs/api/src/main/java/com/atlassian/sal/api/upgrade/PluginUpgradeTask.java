/* Stand-in for SAL's PluginUpgradeTask (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

/**
 * An upgrade task of a plugin; the host runs it when its build number is newer than the one
 * stored for the plugin.
 */
public interface PluginUpgradeTask
{
  int getBuildNumber();

  String getShortDescription();

  /**
   * Runs the upgrade and returns the messages of a failure; an empty result means success.
   */
  Collection<Message> doUpgrade() throws Exception;

  String getPluginKey();
}
