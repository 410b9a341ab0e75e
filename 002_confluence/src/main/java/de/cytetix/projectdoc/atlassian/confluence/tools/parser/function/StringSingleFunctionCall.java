/*
 * Splits a call string at its first opening and last closing parenthesis into a function name and
 * argument text, builds the matching date or user call, and forwards execute to that call
 * unchanged. All parsing and name checking happen in create, so bad input fails at compile time,
 * not during execute.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

/**
 * Represents a single function call that delegates to a date or user function.
 */
public class StringSingleFunctionCall implements Call
{
  private final Call delegate;

  private StringSingleFunctionCall(final Call delegate)
  {
    this.delegate = delegate;
  }

  public static final StringSingleFunctionCall create(
      final String resolvedSpecification)
  {
    final int argumentsStartIndex = resolvedSpecification.indexOf('(');
    // The name must have at least two characters before the parenthesis. A one-character name or a
    // missing parenthesis falls through to the final exception.
    if (argumentsStartIndex > 1)
    {
      final int argumentsEndIndex = resolvedSpecification.lastIndexOf(')');
      if (argumentsEndIndex != -1)
      {
        final String name = resolvedSpecification.substring(0,
            argumentsStartIndex);
        // Everything between the first opening and the last closing parenthesis is the argument
        // text, so startOfDay("dd") gives the name startOfDay and the argument text "dd". A
        // closing parenthesis that appears only before the opening one makes substring throw.
        final String arguments = resolvedSpecification
            .substring(argumentsStartIndex + 1, argumentsEndIndex);

        final Call call;
        // Date names are checked first. The two name sets do not overlap, so the order only
        // affects lookup, not which call is built.
        if (SingleDateFunctionCall.supports(name))
        {
          call = SingleDateFunctionCall.create(name, arguments);
        }
        else if (SingleUserFunctionCall.supports(name))
        {
          call = SingleUserFunctionCall.create(name, arguments);
        }
        else
        {
          final StringBuilder buffer = new StringBuilder(128);
          buffer.append(Utils.toCommaCollection(SingleDateFunctionCall.supportedNames())).append(", ")
                .append(Utils.toCommaCollection(SingleUserFunctionCall.supportedNames()));
          throw new IllegalArgumentException(
              "Function '" + name + "' is not a date function. Valid function "
              + "names are: " + buffer);
        }

        return new StringSingleFunctionCall(call);
      }
    }

    throw new IllegalArgumentException("Function specification '"
        + resolvedSpecification
        + "' is not valid. Name and argument list cannot be parsed.");
  }

  @Override
  public CallResult<?> execute(final CallContext context)
  {
    return delegate.execute(context);
  }

}
