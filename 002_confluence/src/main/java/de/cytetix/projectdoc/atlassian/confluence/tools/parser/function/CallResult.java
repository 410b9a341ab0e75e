/*
 * Pairs the value a function call computed with its string rendering. SingleDateFunctionCall
 * stores the incremented date with its formatted text, and SingleUserFunctionCall stores the user
 * with its printed name.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public class CallResult<T>
{
  private final T valueInstance;

  private final String renderedValue;

  // --- construction --------------------------------------------------------

  private CallResult(final T valueInstance, final String renderedValue)
  {
    this.valueInstance = valueInstance;
    this.renderedValue = renderedValue;
  }

  public static final <T> CallResult<T> create(final T valueInstance,
      final String renderedValue)
  {
    return new CallResult<T>(valueInstance, renderedValue);
  }

  // --- get&set -------------------------------------------------------------

  public T getValueInstance()
  {
    return valueInstance;
  }

  public String getRenderedValue()
  {
    return renderedValue;
  }

  // --- object --------------------------------------------------------------

  @Override
  public String toString()
  {
    return renderedValue;
  }
}
