/* Stand-in for Confluence's ConversionContextOutputType (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

/**
 * The kinds of output a conversion produces; a context reports its kind by the string value.
 */
public enum ConversionContextOutputType
{
  DISPLAY("display"),
  PREVIEW("preview"),
  DIFF("diff"),
  EMAIL("email");

  // ********************************* Fields *********************************

  private final String value;

  // ****************************** Initialization ****************************

  ConversionContextOutputType(final String value)
  {
    this.value = value;
  }

  // ********************************* Methods ********************************

  public String value()
  {
    return value;
  }
}
