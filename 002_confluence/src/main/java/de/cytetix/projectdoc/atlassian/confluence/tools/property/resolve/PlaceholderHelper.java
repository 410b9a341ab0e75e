package de.cytetix.projectdoc.atlassian.confluence.tools.property.resolve;

/**
 * Instances of this class exist only for one resolving process.
 */
final class PlaceholderHelper
{
  // ********************************* Fields ***********************************

  /**
   * The accessor for retrieving values of parent properties.
   */
  private final PropertyValueAccessor properties;

  /**
   * The identifier of the property to resolve the value for. Used for recursive
   * detection
   */
  private final String id;

  /**
   * The value to resolve.
   */
  private final String value;

  /**
   * The length of the value. Is cached for improved performance.
   */
  private final int length;

  // ****************************** Initialization ******************************

  /**
   * Default constructor.
   */
  PlaceholderHelper(final PropertyValueAccessor properties, final String id,
      final String value)
  {
    this.properties = properties;
    this.id = id;
    this.value = value;
    this.length = value.length();
  }

  // ********************************* Methods **********************************

  // --- helper ------------------------------------------------------------

  String resolve()
  {
    // Starts as a space so a placeholder at index 0 is never treated as escaped.
    char lastChar = ' ';
    for (int i = 0; i < length; i++)
    {
      final char ch = value.charAt(i);
      // Only the first placeholder start is handled here; replace scans the rest of the value
      // itself.
      if (isPlaceholderStart(i, ch))
      {
        // first encounter
        final String replaced = replace(lastChar, i + 2);
        return replaced;
      }
      lastChar = ch;
    }
    return value;
  }

  private boolean isPlaceholderStart(final int position, final char ch)
  {
    // A '$' in either of the last two positions never starts a placeholder, since no name and '}'
    // could follow it.
    return ch == '$' && position < length - 2
        && value.charAt(position + 1) == '{';
  }

  private boolean isPlaceholderEnd(final char ch)
  {
    // Nesting is not tracked: the first '}' ends the name, so in "${a${b}}" the name is "a${b".
    return ch == '}';
  }

  private String replace(final char lastChar, final int position)
  {
    // must be found, therefore extend
    final StringBuilder buffer = new StringBuilder(value.length() + 32);

    final int newPosition;
    // A backslash before '${' escapes it, and the placeholder text is copied literally instead of
    // being looked up.
    if (lastChar != '\\')
    {
      // regular case
      buffer.append(value.substring(0, position - 2)); // append until '${'
      // Plus one skips the closing '}' returned by replacePlaceholder.
      newPosition = replacePlaceholder(buffer, position) + 1;
    }
    else
    {
      // copy escaped placeholder start - avoiding '\\${'
      if (position != 0)
      {
        buffer.append(value.substring(0, position - 3));
      }
      buffer.append(value.substring(position - 2, position));
      newPosition = position;
    }

    char ilastChar = ' ';
    for (int i = newPosition; i < length; i++)
    {
      final char ch = value.charAt(i);
      if (isPlaceholderStart(i, ch))
      {
        // occurrence of '${' or '\\${'
        if (ilastChar != '\\')
        {
          // regular case
          i = replacePlaceholder(buffer, i + (ilastChar != '\\' ? 2 : 3));
        }
        else
        {
          // occurrence of '\\${' which is escaped. Remove the slash.
          buffer.setLength(buffer.length() - 1);
          buffer.append(ch); // copy '$'
        }
      }
      else
      {
        buffer.append(ch);
      }
      ilastChar = ch;
    }
    return buffer.toString();
  }

  private int replacePlaceholder(final StringBuilder buffer,
      final int position)
  {
    final StringBuilder idBuffer = new StringBuilder(32);
    int i = position;
    for (; i < length; i++)
    {
      final char ch = value.charAt(i);
      if (isPlaceholderEnd(ch))
      {
        final String name = idBuffer.toString();
        // The id of the property being resolved is passed so the accessor can detect recursion.
        final String replaced = properties.getValue(id, name);
        if (replaced != null)
        {
          buffer.append(replaced);
        }
        else
        {
          // property can not be replaced, therefore copy its definition
          buffer.append("${").append(name).append('}');
        }
        break;
      }
      else
      {
        // copy the key name chars
        idBuffer.append(ch);
      }
    }

    // Returns the index of '}', or length when it is missing; the remaining name characters are
    // then dropped without a closing brace.
    return i;
  }
}
