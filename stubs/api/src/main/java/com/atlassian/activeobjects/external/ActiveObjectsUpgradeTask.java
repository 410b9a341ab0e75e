/* Stand-in for ActiveObjects's ActiveObjectsUpgradeTask (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.activeobjects.external;

/**
 * Upgrades the data of a plugin's entities to a model version; the host runs it when the version
 * is newer than the stored one.
 */
public interface ActiveObjectsUpgradeTask
{
  ModelVersion getModelVersion();

  void upgrade(ModelVersion currentVersion, ActiveObjects activeObjects);
}
