/* Stand-in for Confluence's JsonString (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.model;

/**
 * A JSON text, such as {@code "\"a string\""}.
 */
public class JsonString
{
  // ********************************* Fields *********************************

  private final String value;

  // ****************************** Initializers ******************************

  public JsonString(final String value)
  {
    this.value = value;
  }

  // ********************************* Methods ********************************

  public String getValue()
  {
    return value;
  }
}
