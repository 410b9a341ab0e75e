/* Stand-in for Confluence's Message (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.i18n;

/**
 * A key of the i18n bundles with the arguments of its text.
 */
public class Message
{
  // ********************************* Fields *********************************

  private final String key;

  private final Object[] arguments;

  // ****************************** Initializers ******************************

  public Message(final String key, final Object... arguments)
  {
    this.key = key;
    this.arguments = arguments;
  }

  // ********************************* Methods ********************************

  public String getKey()
  {
    return key;
  }

  public Object[] getArguments()
  {
    return arguments;
  }
}
