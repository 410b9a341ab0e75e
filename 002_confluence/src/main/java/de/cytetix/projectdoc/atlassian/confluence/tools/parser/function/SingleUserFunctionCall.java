/*
 * Evaluates the currentUser function, the only supported name, and returns the context's user
 * together with a printed form. The single optional quoted argument selects that form: fn prints
 * the full name, while any other value, including the default id, prints the user name. A null
 * user prints as a fixed anonymous marker in either form.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SingleUserFunctionCall implements Call
{
  private static final String CURRENT_USER = "currentUser";

  // --- members -------------------------------------------------------------

  private static final Set<String> SUPPORTED_NAMES;
  static
  {
    final Set<String> set = new HashSet<String>();
    set.add(CURRENT_USER);

    SUPPORTED_NAMES = Collections.unmodifiableSet(set);
  }

  // --- members -------------------------------------------------------------

  private final String format;

  // --- construction --------------------------------------------------------

  private SingleUserFunctionCall(final String name, final String format)
  {
    this.format = format;
  }

  public static final SingleUserFunctionCall create(final String name,
      final String argumentSpecification) throws IllegalArgumentException
  {
    if (!supports(name))
    {
      throw new IllegalArgumentException("Function '" + name
          + "' is not a date function. Valid function names are: "
          + Utils.toCommaCollection(SUPPORTED_NAMES));
    }

    final Arguments arguments = Arguments.fromArguments(argumentSpecification);

    // currentUser() yields no arguments, and currentUser(fn) yields an empty entry at index 0, so
    // both fall back to id and print the user name. Only currentUser("fn") prints the full name.
    final String userPattern = arguments.argumentAsString(0, "id");
    return new SingleUserFunctionCall(name, userPattern);
  }

  // --- execute -------------------------------------------------------------

  @Override
  public CallResult<ConfluenceUser> execute(final CallContext context)
  {
    // The user may be null, for example with ImmutableCallContext.create given only a date; print
    // handles that case.
    final ConfluenceUser currentUser = context.getCurrentUser();

    final String formattedUser = print(currentUser);

    final CallResult<ConfluenceUser> result =
        CallResult.create(currentUser, formattedUser);
    return result;
  }

  private String print(final ConfluenceUser currentUser)
  {
    switch (format)
    {
      case "fn":
        return currentUser != null ? currentUser.getFullName() : "#Anonymous";
      default:
        return currentUser != null ? currentUser.getName() : "#anonymous";
    }
  }

  // --- supports ------------------------------------------------------------

  public static final boolean supports(final String name)
  {
    return SUPPORTED_NAMES.contains(name);
  }

  // --- miscellaneous -------------------------------------------------------

  @SuppressFBWarnings(
      value = "MS_EXPOSE_REP",
      justification = "Set is unmodifiable")
  public static Collection<?> supportedNames()
  {
    return SUPPORTED_NAMES;
  }
}
