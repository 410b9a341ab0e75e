package de.cytetix.projectdoc.atlassian.confluence.util;

import java.util.Map;

/**
 * Helper to handle secure logging messages.
 */
public class LoggingUtils
{
  public static final String DEPRECATED_TAG = "Using deprecated API --> ";

  /**
   * Returns up to max + 1 frames, skipping the first two frames, which belong to the thread's own
   * stack trace call and this method.
   */
  public static StringBuilder getStackTrace(final int max)
  {
    final StackTraceElement[] stacktraceElem = Thread.currentThread()
        .getStackTrace();

    final StringBuilder trace = new StringBuilder(512);
    final int offset = 2;
    // The upper bound is max + offset + 1, so max = 3 prints frames 2 to 5, four lines in total.
    for (int counter = offset, maxCount = max + offset + 1; counter < stacktraceElem.length
        && counter < maxCount; counter++)
    {
      final StackTraceElement elem = stacktraceElem[counter];
      trace.append("\n\t\t").append(elem.getClassName()).append("->")
          .append(elem.getMethodName()).append(" (")
          .append(elem.getLineNumber()).append(")");
    }
    return trace;
  }

  public static StringBuilder getCytetixStackTrace()
  {
    return renderCytetixStackTrace(new StringBuilder(256));
  }

  public static StringBuilder renderCytetixStackTrace(
      final StringBuilder trace)
  {
    final StackTraceElement[] stacktraceElem = Thread.currentThread()
        .getStackTrace();

    // Two frames are skipped so the getStackTrace call and this method are not listed.
    final int offset = 2;
    return getCytetixStackTrace(trace, stacktraceElem, offset);
  }

  public static StringBuilder getCytetixStackTrace(final Throwable t)
  {
    final StackTraceElement[] stacktraceElem = t.getStackTrace();
    // A throwable's trace starts at the throwing frame, so nothing is skipped.
    final int offset = 0;
    return getCytetixStackTrace(stacktraceElem, offset);
  }

  private static StringBuilder getCytetixStackTrace(
      final StackTraceElement[] stacktraceElem, final int offset)
  {
    final StringBuilder trace = new StringBuilder(256);
    return getCytetixStackTrace(trace, stacktraceElem, offset);
  }

  private static StringBuilder getCytetixStackTrace(final StringBuilder trace,
      final StackTraceElement[] stacktraceElem, final int offset)
  {
    return getStackTrace(trace, stacktraceElem, offset, "de.cytetix");
  }

  private static StringBuilder getStackTrace(
      final StackTraceElement[] stacktraceElem, final int offset)
  {
    final StringBuilder trace = new StringBuilder(256);
    return getStackTrace(trace, stacktraceElem, offset);
  }

  public static StringBuilder getStackTrace(final Throwable t)
  {
    final StackTraceElement[] stacktraceElem = t.getStackTrace();
    final int offset = 0;
    return getStackTrace(stacktraceElem, offset);
  }

  private static StringBuilder getStackTrace(final StringBuilder trace,
      final StackTraceElement[] stacktraceElem, final int offset)
  {
    return getStackTrace(trace, stacktraceElem, offset, null);
  }

  private static StringBuilder getStackTrace(final StringBuilder trace,
      final StackTraceElement[] stacktraceElem, final int offset,
      final String tag)
  {
    // A run of skipped frames is shown as a single "..." line, and only after a frame that was
    // printed.
    boolean lastElemIsCytetixElem = false;
    for (int counter = offset; counter < stacktraceElem.length; counter++)
    {
      final StackTraceElement elem = stacktraceElem[counter];
      // A null tag prints every frame; otherwise only classes whose names start with the tag are
      // printed.
      if (tag == null || elem.getClassName().startsWith(tag))
      {
        lastElemIsCytetixElem = true;
        trace.append("\n\t\t").append(elem.getClassName()).append("->")
            .append(elem.getMethodName()).append(" (")
            .append(elem.getLineNumber()).append(")");
      }
      else if (lastElemIsCytetixElem)
      {
        trace.append("\n\t\t...");
        lastElemIsCytetixElem = false;
      }
    }
    return trace;
  }

  public static String getCytetixStackTraceFirstLine(final Throwable t)
  {
    final StackTraceElement[] stacktraceElem = t.getStackTrace();
    for (int counter = 0; counter < stacktraceElem.length; counter++)
    {
      final StackTraceElement elem = stacktraceElem[counter];
      if (elem.getClassName().startsWith("de.cytetix"))
      {
        return elem.getClassName() + "->" + elem.getMethodName() + " ("
            + elem.getLineNumber() + ")";
      }
    }
    // This fixed text is returned when no frame belongs to a class in the tagged package.
    return "No cytetix code in stack trace.";
  }

  /**
   * Sanitizes the log arguments by removing new lines.
   *
   * @param args the arguments to sanitize.
   * @return the sanitized arguments.
   */
  public static Object[] sanitize(final Object[] args)
  {
    // Null and empty input are returned as they are, not copied.
    if (args == null || args.length == 0)
    {
      return args;
    }

    final Object[] sanitizedArgs = new Object[args.length];
    int i = 0;
    for (final Object arg : args)
    {
      if (arg instanceof String)
      {
        // Carriage returns and line feeds are removed so one log argument cannot start a new log
        // line; "a\r\nb" becomes "ab".
        final String sanitizedArg = ((String) arg).replaceAll("[\r\n]", "");
        sanitizedArgs[i] = sanitizedArg;
      }
      else
      {
        // Values that are not strings are passed unchanged, even if their string form contains
        // line breaks.
        sanitizedArgs[i] = arg;
      }
      i++;
    }

    return sanitizedArgs;
  }

  /**
   * Sanitizes the log arguments by removing new lines.
   *
   * @param args the arguments to sanitize.
   * @return the sanitized arguments.
   */
  public static Object[] sanitize(final String... args)
  {
    // The cast makes this call the Object array overload instead of calling this method again.
    return sanitize((Object[]) args);
  }

  /**
   * Checks input that is written to the log: identifiers, keys and query parts
   * may hold no control character (line breaks and tabs included).
   *
   * @param args the inputs to check; <code>null</code> values pass.
   * @return <code>true</code> if any input holds a control character.
   */
  public static boolean containsIllegalLogCharacters(final String... args)
  {
    if (args != null)
    {
      for (final String arg : args)
      {
        if (containsControlCharacters(arg, false))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks free text that is written to the log: line breaks and tabs are
   * allowed, any other control character is not.
   *
   * @param text the text to check; <code>null</code> passes.
   * @return <code>true</code> if the text holds an illegal control character.
   */
  public static boolean containsIllegalLogCharactersLenient(final String text)
  {
    return containsControlCharacters(text, true);
  }

  /**
   * Checks a map of names to free-text values: the keys strictly, the values
   * leniently.
   *
   * @param map the map to check; <code>null</code> passes.
   * @return <code>true</code> if a key or value holds an illegal character.
   */
  public static boolean containsIllegalLogCharactersKeyValueLenient(
      final Map<String, String> map)
  {
    if (map != null)
    {
      for (final Map.Entry<String, String> entry : map.entrySet())
      {
        if (containsIllegalLogCharacters(entry.getKey())
            || containsIllegalLogCharactersLenient(entry.getValue()))
        {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean containsControlCharacters(final String text,
      final boolean lenient)
  {
    if (text != null)
    {
      for (int i = 0; i < text.length(); i++)
      {
        final char c = text.charAt(i);
        if (Character.isISOControl(c)
            && !(lenient && (c == '\r' || c == '\n' || c == '\t')))
        {
          return true;
        }
      }
    }
    return false;
  }
}
