/*
 * Compiles a string specification into a Call by reading its text and passing it to
 * StringSingleFunctionCall. The FunctionContext given at creation is not stored, so both factory
 * methods produce parsers that behave the same.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public class StringFunctionCallParser implements FunctionCallParser
{
  private final static FunctionContext DUMMY = new DefaultFunctionContext();

  // --- construction --------------------------------------------------------

  private StringFunctionCallParser(final FunctionContext context)
  {
  }

  public static StringFunctionCallParser create()
  {
    return new StringFunctionCallParser(DUMMY);
  }

  public static StringFunctionCallParser create(final FunctionContext context)
  {
    return new StringFunctionCallParser(context);
  }

  // --- parse ---------------------------------------------------------------

  @Override
  public Call compile(final CallSpecification specification)
  {
    final String stringSpecification = specification.toString();

    // resolve returns its input unchanged, so the text reaches StringSingleFunctionCall exactly as
    // the specification printed it.
    final String resolvedSpecification = resolve(stringSpecification);

    final Call call = StringSingleFunctionCall.create(resolvedSpecification);
    return call;
  }

  private String resolve(final String stringSpecification)
  {
    return stringSpecification;
  }
}
