/* Stand-in for the plugin framework's PluginParseException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin;

public class PluginParseException extends Exception
{
  private static final long serialVersionUID = 1L;
}
