/*
 * Wraps a raw function-call string, such as now("yyyy"), as a CallSpecification.
 * StringFunctionCallParser reads the text back through toString.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public class StringCallSpecification implements CallSpecification
{
  private final String specification;

  // --- construction --------------------------------------------------------

  private StringCallSpecification(final String specification)
  {
    this.specification = specification;
  }

  public static StringCallSpecification fromString(final String input)
  {
    return new StringCallSpecification(input);
  }

  // --- object --------------------------------------------------------------

  @Override
  public String toString()
  {
    // Returns the text exactly as given, with no trimming or checks.
    return specification;
  }
}
