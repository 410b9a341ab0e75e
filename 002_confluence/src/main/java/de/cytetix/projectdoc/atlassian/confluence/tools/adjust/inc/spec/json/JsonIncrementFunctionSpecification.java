/*
 * Jackson-bound pair of a format string and an integer step, which
 * JsonDoctypesIncrementSpecification passes to a factory to build an IncrementFunction.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.json;

public class JsonIncrementFunctionSpecification
{
  // ********************************* Fields *********************************

  private String format;

  /**
   * As a primitive, this stays 0 when the JSON omits it.
   */
  private int increment;

  // ****************************** Initializer *******************************

  public JsonIncrementFunctionSpecification(final String format, final int incrementValue)
  {
    this.format = format;
    this.increment = incrementValue;
  }

  public JsonIncrementFunctionSpecification()
  {
    // used for JSON deserialization
  }

  // ********************************* Methods ********************************

  public String getFormat()
  {
    return format;
  }

  public void setFormat(final String format)
  {
    this.format = format;
  }

  public int getIncrement()
  {
    return increment;
  }

  public void setIncrement(final int increment)
  {
    this.increment = increment;
  }

}
