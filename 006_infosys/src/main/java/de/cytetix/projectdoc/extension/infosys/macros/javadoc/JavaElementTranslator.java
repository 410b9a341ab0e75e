package de.cytetix.projectdoc.extension.infosys.macros.javadoc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Translates a Java type or Java method to an URI as created from the Java Doc
 * tool.
 * <p>
 * Java element expressions consist of a
 * </p>
 * <ul>
 * <li>type name, i.e. the full qualified name and</li>
 * <li>an optional method name.</li>
 * </ul>
 * <p>
 * An element without round brackets is treated as a type name. A method
 * expression starts with the type name ended by a dot, followed by the method
 * name and its parameters in round brackets.
 * </p>
 * <p>
 * Examples of valid expressions are
 * </p>
 * <ul>
 * <li>{@code java.lang.Object}</li>
 * <li>{@code java.lang.Object.hashCode()}</li>
 * <li>{@code java.lang.Object.hashCode(int, long, String, float)}</li>
 * </ul>
 */
public class JavaElementTranslator
{
  /**
   * Holds the split result of a Java element expression; length is the length of the whole
   * expression and only sizes the output buffer.
   */
  static final class TypeInfo
  {
    private final int length;

    private final String type;

    private final String method;

    private TypeInfo(final String type, final String method, final int length)
    {
      this.type = type;
      this.method = method;
      this.length = length;
    }

    int getLength()
    {
      return length;
    }

    String getType()
    {
      return type;
    }

    String getMethod()
    {
      return method;
    }
  }

  /**
   * Turns a type into a slash-separated HTML path with an optional fragment; "a.b.C.m(int)" gives
   * "a/b/C.html#m%28int%29".
   */
  public static String toPath(final TypeInfo typeInfo)
      throws IllegalArgumentException
  {
    final StringBuilder buffer = new StringBuilder(typeInfo.getLength() + 4);
    for (final String part : typeInfo.type.split("\\."))
    {
      final String encodedPart = encode(part);
      buffer.append(encodedPart).append('/');
    }
    // Drops the trailing slash added after the last type segment.
    chop(buffer);
    buffer.append(".html");

    if (typeInfo.method != null)
    {
      final String encodedMethod = encode(typeInfo.method);
      // URLEncoder encodes spaces as "+", which is not valid in a fragment, so they are rewritten
      // as "%20".
      buffer.append('#').append(encodedMethod.replace("+", "%20"));
    }

    return buffer.toString();
  }

  private static void chop(final StringBuilder buffer)
  {
    buffer.setLength(buffer.length() - 1);
  }

  /**
   * The type ends at the last dot before the first opening bracket; everything after that dot,
   * brackets included, is the method.
   */
  public static TypeInfo calcType(final String element)
  {
    final String type;
    final String method;

    final int methodBracketPosition = element.indexOf('(');
    if (methodBracketPosition != -1)
    {
      // An expression with a bracket but no dot before it yields -1 here, and substring then
      // throws.
      final int typeEnd = element.lastIndexOf(".", methodBracketPosition);
      type = element.substring(0, typeEnd);
      method = element.substring(typeEnd + 1);
    }
    else
    {
      type = element;
      method = null;
    }

    final TypeInfo info = new TypeInfo(type, method, element.length());
    return info;
  }

  private static String encode(final String part)
  {
    try
    {
      return URLEncoder.encode(part, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is always supported by the JVM, so this branch is not expected to run.
      throw new IllegalStateException("Error: " + e.getMessage());
    }
  }
}
