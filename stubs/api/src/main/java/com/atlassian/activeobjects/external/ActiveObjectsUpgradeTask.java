/* Stand-in for ActiveObjects's ActiveObjectsUpgradeTask (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask
{}
