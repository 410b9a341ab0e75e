/* Stand-in for SAL's PluginUpgradeTask (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.upgrade;

public interface PluginUpgradeTask
{}
