/* Stand-in for the Atlassian plugin framework's PluginParseException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin;

/**
 * Signals that a plugin or one of its modules cannot be loaded from its descriptor.
 */
public class PluginParseException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public PluginParseException(final String message, final Throwable cause)
  {
    super(message, cause);
  }
}
