/*
 * Scans a template character by character, copies ordinary text into a WhereConstraint (encoded
 * for rendering when the subclass asks for it) and hands each placeholder to a subclass hook:
 * ${...} to handleCurlyBracketPlaceholder, $[...] to handleSquareBracketPlaceholder, and $<...> or
 * its HTML-encoded form $&lt;...&gt; to handleAngleBracketPlaceholder. An angle placeholder is
 * followed by an operator and a value, which OperatorParser and parseValue locate; a value opened
 * by '[', the circumflex or the degree sign makes the handler use the identifier with "Exact"
 * appended. Protected boolean hooks switch bracket kinds, escaping and value acceptance. Text in
 * round or square brackets outside placeholders is collected into the values set, which is not
 * cleared here, so it accumulates over every execute call on one instance.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common;

import static de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.PlaceholderConstants.CIRCUMFLEX;
import static de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.PlaceholderConstants.DEGREE;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.rendering.RenderingConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic processing to parse a template that contains placeholders.
 */
public abstract class AbstractTemplateHandler
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractTemplateHandler.class);

  /**
   * Flag to indicate if the name will be compacted using the {@link Utils}
   * toolbox.
   */
  protected final boolean compactName;

  /**
   * The list of values found in the template.
   */
  protected final Set<String> values = new TreeSet<String>();

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   */
  protected AbstractTemplateHandler()
  {
    // Without an argument, identifiers are kept as parsed, with no property-name normalization and
    // no removal of spaces.
    this(false);
  }

  /**
   * Constructor that sets the compact flag.
   *
   * @param compactName
   *          flag to indicate if the name will be compacted using the
   *          {@link Utils} toolbox.
   */
  protected AbstractTemplateHandler(boolean compactName)
  {
    this.compactName = compactName;
  }

  // ****************************** Inner Classes *****************************

  /**
   * Represents a parsed entity with its identifier and position in the input
   * string.
   */
  public static final class Id
  {
    /**
     * The identifier of the entity.
     */
    private final String identifier;

    /**
     * The position in the input string.
     */
    private final int position;

    /**
     * The delimiter that marks the beginning of a new entity identifier.
     */
    private final char startDelimiter;

    /**
     * The delimiter that marks the end of the current entity.
     */
    private final char endDelimiter;

    /**
     * Operator text found before a parsed value, such as "=" or ">="; identifiers and the Exact
     * variant carry an empty string.
     */
    private final String operator;

    /**
     * Constructor.
     *
     * @param identifier
     *          the identifier the entity.
     * @param position
     *          the position in the input string.
     * @param startDelimiter
     *          the delimiter that marks the beginning of a new entity
     *          identifier.
     * @param operator
     *          the operator.
     */
    private Id(final String identifier, final int position,
        final char startDelimiter, final String operator)
    {
      // Leaves the end delimiter as the zero char; parseValue uses this form when the value
      // reached the end of input without a closing delimiter.
      this(identifier, position, startDelimiter, (char) 0, operator);
    }

    /**
     * Constructor.
     *
     * @param identifier
     *          the identifier the entity.
     * @param position
     *          the position in the input string.
     * @param startDelimiter
     *          the delimiter that marks the beginning of a new entity
     *          identifier.
     * @param endDelimiter
     *          the delimiter that marks the end of an identifier.
     * @param operator
     *          the operator.
     */
    private Id(final String identifier, final int position,
        final char startDelimiter, final char endDelimiter,
        final String operator)
    {
      this.identifier = identifier;
      this.position = position;
      this.startDelimiter = startDelimiter;
      this.endDelimiter = endDelimiter;
      this.operator = operator;
    }

    /**
     * The delimiter that marks the end of an identifier.
     *
     * @return the delimiter that marks the end of an identifier.
     */
    public char getEndDelimiter()
    {
      // A value opened by '[' is written to the output as '(' by parseValue, so its closing
      // delimiter is reported as ')' to match.
      if (endDelimiter == ']')
      {
        return ')';
      }

      return endDelimiter;
    }

    /**
     * The identifier of the entity.
     *
     * @return the identifier of the entity.
     */
    public String getIdentifier()
    {
      return identifier;
    }

    /**
     * The delimiter that marks the beginning of a new entity identifier.
     *
     * @return the delimiter that marks the beginning of a new entity
     *         identifier.
     */
    public char getStartDelimiter()
    {
      return startDelimiter;
    }

    public String getOperator()
    {
      return operator;
    }

    @Override
    public String toString()
    {
      return identifier;
    }
  }

  // ********************************* Methods ********************************

  /**
   * @return the values.
   */
  public Set<String> getValues()
  {
    // Returns the live set, not a copy; being a TreeSet, it is sorted and holds no duplicates.
    return this.values;
  }

  public String executeToString(final String template)
  {
    // Ordinary characters are encoded when the subclass parses for rendering.
    return executeToString(template, false);
  }

  public String executeToString(final String template,
      boolean skipEncoding)
  {
    final WhereConstraint replacedContent = execute(template, skipEncoding);
    return replacedContent.getWhereClause();
  }

  public WhereConstraint execute(final String template)
      throws TemplateParseException, PropertyPathRecursionException
  {
    return execute(template, false);
  }

  public WhereConstraint execute(final String template,
      boolean skipEncoding)
      throws TemplateParseException, PropertyPathRecursionException
  {
    // A blank or null template is returned without scanning, so no placeholders are registered and
    // values stays unchanged.
    if (StringUtils.isBlank(template))
    {
      return WhereConstraint.createForTemplate(template);
    }

    final StringBuilder valueBuffer = new StringBuilder(64);

    final WhereConstraint where =
        WhereConstraint.createForTemplate((template.length() + 128));

    final int length = template.length();

    // Read once per call so every encoded character in this run uses the same setting.
    final boolean requiresHtmlEncoding =
        RenderingConfig.requiresStrictHtmlEncoding();

    final boolean parsesForRendering = parsesForRendering();

    int i = 0;
    for (; i < length; i++)
    {
      try
      {
        char ch = template.charAt(i);
        if (ch == '$')
        {
          // A placeholder needs at least two characters after '$'; a '$' in the last two
          // positions, or one escaped by a backslash, is handled as plain text below.
          if (i < length - 2 && notEscaped(template, i, where))
          {

            char delimStart = template.charAt(i + 1);
            if (delimStart == '{')
            {
              final Id id = parseId(where, template, length, i + 2, '}');
              // parseId returns the index of the closing '}', so the loop's i++ resumes after it;
              // an unclosed placeholder yields Integer.MAX_VALUE, which the check after this
              // branch turns into a TemplateParseException.
              i = id.position;
              handleCurlyBracketPlaceholder(where, id);
            }
            else if (delimStart == '[' && handleSquareBracket())
            {
              // Because match accepts ')' for ']', "$[Name)" is closed as well.
              final Id id = parseId(where, template, length, i + 2, ']');
              i = id.position;
              handleSquareBracketPlaceholder(where, id);
            }
            else if (delimStart == '<' && handleAngleBracket())
            {
              // Only '>' closes the identifier, and not when it follows '-', so "->" may appear
              // inside it.
              final Id id = parseId(where, template, length, i + 2, '>');
              // handleAngleBracket consumes the operator and value after '>' and returns the index
              // of the value's closing delimiter, or the template length when the value is
              // unclosed, which ends the loop.
              i = handleAngleBracket(template, where, length, id);
            }
            else if (isHtmlLt(template, delimStart, i + 1) //
                && handleAngleBracket())
            {
              // "&lt;" is the HTML-encoded '<', so the identifier starts five characters after
              // '$'.
              final Id id = parseId(where, template, length, i + 5, '&');
              // The extra three skip the rest of the "&gt;" that closes an HTML-encoded angle
              // placeholder, whose '&' ended the identifier.
              i = handleAngleBracket(template, where, length, id) + 3;
            }
            else
            {
              where.append(ch);
            }
          }
          else
          {
            // A '$' that does not start a placeholder is treated like any other character, both
            // for value collection and for encoding.
            handleValue(valueBuffer, ch);
            // Encoding applies only when the subclass parses for rendering and the caller did not
            // ask to skip it; otherwise the character is copied as is.
            if (parsesForRendering && !skipEncoding)
            {
              where.append(RenderingConfig.encode(requiresHtmlEncoding, ch));
            }
            else
            {
              where.append(ch);
            }
          }
        }
        else
        {
          handleValue(valueBuffer, ch);
          if (parsesForRendering && !skipEncoding)
          {
            where.append(RenderingConfig.encode(requiresHtmlEncoding, ch));
          }
          else
          {
            where.append(ch);
          }
        }

        // An unclosed identifier leaves i at Integer.MAX_VALUE; the negative test covers the
        // HTML-encoded branch, whose +3 on that value wraps around when the subclass takes angle
        // placeholders without value.
        if (i == Integer.MAX_VALUE || i < 0)
        {
          throw new TemplateParseException(template, i);
        }
      }
      catch (final PropertyPathRecursionException | TemplateParseException e)
      {
        // Both exceptions must be unchecked, since executeToString calls execute without declaring
        // them; rethrowing them here keeps the RuntimeException clause from wrapping them a second
        // time.
        throw e;

      }
      catch (final RuntimeException e)
      {
        // Any other runtime failure is reported with the template and the index reached; by
        // default "$<Name>" with nothing after it ends here, because charAt is called with
        // Integer.MAX_VALUE in parseValue.
        throw new TemplateParseException(e, template, i);
      }
    }

    where.sanitize();
    where.setWhereClause();
    where.setPropertyValues(values);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Constructed WHERE clause: " + where.getWhereClause());
    }

    return where;
  }

  /**
   * Tracks bracketed text outside placeholders: '[' or '(' starts a buffer marked with a leading
   * '&', later characters are appended, and ']' or ')' strips the marker and stores the text
   * unless it is blank or contains ':' or '='. For example "(Draft)" adds "Draft", while
   * "(status=open)" and "()" add nothing. A new opening bracket discards unfinished text, and a
   * closing bracket with no open buffer is ignored.
   */
  public void handleValue(StringBuilder valueBuffer, char ch)
  {
    if (ch == ']' || ch == ')')
    {
      if (valueBuffer.length() > 0)
      {
        String value = valueBuffer.substring(1);
        valueBuffer.setLength(0);
        if (StringUtils.isNotBlank(value)
            && StringUtils.containsNone(value, ":="))
        {
          values.add(value);
        }
      }
    }
    else if (ch == '[' || ch == '(')
    {
      valueBuffer.setLength(0);
      valueBuffer.append('&');
    }
    else if (valueBuffer.length() > 0)
    {
      valueBuffer.append(ch);
    }
    else
    {
      // Ignore non value related character.
    }
  }

  /**
   * Recognises "&lt;" at index i, the HTML-encoded '<', checking first that the three characters
   * after '&' exist.
   */
  private static boolean isHtmlLt(final String content, char delimStart, int i)
  {
    return delimStart == '&' //
        && content.length() > i + 3 //
        && content.charAt(i + 1) == 'l' //
        && content.charAt(i + 2) == 't' //
        && content.charAt(i + 3) == ';';
  }

  /**
   * Returns the index from which the main loop continues: the identifier's closing position when
   * the subclass takes no value, else the value's end.
   */
  private int handleAngleBracket(final String template,
      final WhereConstraint where, final int length, Id id)
  {
    int i = id.position;

    if (angleBracketWithoutValue())
    {
      handleAngleBracketPlaceholder(where, id, null);
    }
    else
    {
      final StringBuilder tempBuffer = new StringBuilder(32);

      where.setRollbackPoint();
      // parseValue fills tempBuffer with the raw text up to the operator, the whitespace after it
      // and any echoed opening delimiter, and returns the value together with its operator.
      final Id value = parseValue(tempBuffer, template, length, i + 1);

      // Values in square brackets, circumflexes or degree signs select the exact variant; the
      // degree form also opens a parenthesis here, since parseValue writes nothing to tempBuffer
      // for that delimiter.
      if (value.getStartDelimiter() == '['
          || value.getStartDelimiter() == CIRCUMFLEX //
          || value.getStartDelimiter() == DEGREE //
      )
      {
        if (value.getStartDelimiter() == DEGREE)
        {
          where.append('(');
        }
        // Built through name, so with compactName spaces are removed again; the Exact Id carries
        // no operator and zero delimiters.
        Id exactId =
            name(id.getIdentifier() + "Exact", id.position,
                id.getStartDelimiter(), id.endDelimiter);
        handleAngleBracketPlaceholder(where, exactId, value);
      }
      else
      {
        handleAngleBracketPlaceholder(where, id, value);
      }

      // For "~" and "+" the operator text collected in tempBuffer is left out of the output.
      if (!hasListOperator(value))
      {
        where.append(tempBuffer.toString());
      }

      // The subclass decides whether the value was used; when it returns false, rollback receives
      // true for the point set before parseValue.
      boolean applied = handleValue(where, id, value);
      where.rollback(!applied);
      i = value.position;
    }
    return i;
  }

  public static boolean hasListOperator(Id value)
  {
    return "~".equals(value.operator) || "+".equals(value.operator);
  }

  /**
   * Maps "+" to AND and every other operator, including "~", to OR.
   */
  public static String calcConnector(Id value)
  {
    return "+".equals(value.operator) ? "AND" : "OR";
  }

  protected boolean angleBracketWithoutValue()
  {
    // Default false: angle placeholders are followed by an operator and value, which
    // handleAngleBracket parses.
    return false;
  }

  private boolean notEscaped(String template, int i, WhereConstraint where)
  {
    // Escaping is checked only when enabled, when the next character opens an enabled placeholder
    // kind, and when two characters precede '$', so charAt(i - 2) stays in range.
    if (allowEscaping() && needsEscaping(template.charAt(i + 1))
        && i >= 2)
    {
      // A single backslash escapes; two backslashes before '$' do not, so the placeholder is still
      // parsed.
      boolean escaped = '\\' == template.charAt(i - 1)
          && '\\' != template.charAt(i - 2);
      // The backslash was already copied to the output, so it is dropped and the '$' is then
      // written as text.
      if (escaped)
      {
        where.removeLast();
      }

      return !escaped;
    }
    else
    {
      return true;
    }
  }

  /**
   * A '{' always counts, while '[' and '<' count only when that placeholder kind is enabled.
   */
  private boolean needsEscaping(char ch)
  {
    if (ch == '[')
    {
      return handleSquareBracket();
    }
    else if (ch == '<')
    {
      return handleAngleBracket();
    }
    else if (ch == '{')
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  protected boolean allowEscaping()
  {
    return false;
  }

  protected boolean handleAngleBracket()
  {
    return true;
  }

  protected boolean handleSquareBracket()
  {
    return true;
  }

  /**
   * Default accepts every value, so handleAngleBracket only rolls back when a subclass overrides
   * this.
   */
  protected boolean handleValue(final WhereConstraint where, final Id id,
      final Id value)
  {
    return true;
  }

  protected abstract void handleAngleBracketPlaceholder(
      final WhereConstraint where, final Id id, final Id value);

  protected abstract void handleCurlyBracketPlaceholder(
      final WhereConstraint where, final Id id);

  protected abstract void handleSquareBracketPlaceholder(
      final WhereConstraint where, final Id id);

  private Id parseId(final WhereConstraint where, final String template,
      final int length, final int i, final char endDelim)
  {
    // Every parsed identifier is registered, including one found unclosed just before execute
    // raises the parse error.
    final Id id = parseId(template, length, i, endDelim);

    where.addPlaceholder(id.identifier);

    return id;
  }

  private Id parseId(final String config, final int length, final int i,
      final char endDelim)
  {
    final StringBuilder buffer = new StringBuilder(32);

    boolean escaped = false;
    // Starts as a space so a '>' at the first position still closes the identifier.
    char lastChar = 0x20;
    for (int j = i; j < length; j++)
    {
      final char ch = config.charAt(j);

      // A backslash makes the next character literal, so it cannot end the identifier.
      if (escaped)
      {
        buffer.append(ch);
        escaped = false;
        lastChar = ch;
      }
      else if (isEscape(ch))
      {
        escaped = true;
        lastChar = ch;
      }
      else if (match(endDelim, ch)
          && OperatorParser.notAnArrow(ch, lastChar))
      {
        // The text is HTML-decoded, normalised by Utils when compactName is set and stripped of
        // spaces in name; the returned position is that of the closing delimiter.
        final String identifier = buffer.toString();
        String decodedId = EncodingUtils.htmlDecode(identifier);
        String normalizedId = compactName
            ? Utils.normalizePropertyName(decodedId)
            : decodedId;
        return name(normalizedId, j);
      }
      else
      {
        buffer.append(ch);
        lastChar = ch;
      }
    }

    final String id = buffer.toString();
    final String decodedId = EncodingUtils.htmlDecode(id);
    final String normalizedId = compactName
        ? Utils.normalizePropertyName(decodedId)
        : decodedId;
    // No closing delimiter was found; Integer.MAX_VALUE makes execute raise a
    // TemplateParseException.
    return name(normalizedId, Integer.MAX_VALUE);
  }

  private Id name(String identifier, int position)
  {
    return name(identifier, position, (char) 0, (char) 0);
  }

  private Id name(String identifier, int position, char startDelimiter,
      char endDelimiter)
  {
    // Spaces are removed only with compactName, e.g. "Short Description" becomes
    // "ShortDescription".
    String normIdentifier = compactName
        ? StringUtils.remove(identifier, ' ')
        : identifier;
    return new Id(normIdentifier, position, startDelimiter, endDelimiter, "");
  }

  private Id parseValue(final StringBuilder tempBuffer, final String config,
      final int length, final int i)
  {
    final StringBuilder buffer = new StringBuilder(32);

    // runToValue returns the index of the value's first character, or Integer.MAX_VALUE when no
    // operator follows, which makes the charAt below throw.
    OperatorParser.DelimiterResult result =
        OperatorParser.runToValue(tempBuffer, config, length, i);

    char endDelim;
    int current = result.position;
    // The first character chooses the closing delimiter: '"' and '(' are echoed to tempBuffer, '['
    // is echoed as '(', circumflex and degree are skipped, and any other character stays part of
    // the value, which then ends at a space or ')'.
    final char startDelim = config.charAt(current);
    if (startDelim == '"')
    {
      tempBuffer.append(startDelim);
      current += 1;
      endDelim = '"';
    }
    else if (startDelim == '(')
    {
      tempBuffer.append(startDelim);
      current += 1;
      endDelim = ')';
    }
    else if (startDelim == '[')
    {
      tempBuffer.append('(');
      current += 1;
      endDelim = ']';
    }
    else if (startDelim == CIRCUMFLEX)
    {
      current += 1;
      endDelim = CIRCUMFLEX;
    }
    else if (startDelim == DEGREE)
    {
      current += 1;
      endDelim = DEGREE;
    }
    else
    {
      endDelim = 0x20;
    }

    boolean escaped = false;
    // Counts open '(' inside the value so only a delimiter at depth zero ends it; '(' is counted
    // before the test, so "(a (b) c)" yields "a (b) c".
    int parenthesisCount = 0;
    for (int j = current; j < length; j++)
    {
      final char ch = config.charAt(j);

      if (escaped)
      {
        buffer.append(ch);
        escaped = false;
      }
      else if (isEscape(ch))
      {
        escaped = true;
      }
      else
      {
        if ('(' == ch)
        {
          parenthesisCount++;
        }
        if (parenthesisCount == 0 && match(endDelim, ch))
        {
          final String identifier = buffer.toString();
          // The Id carries the value text, the closing index, the opening and the actual closing
          // character, and the operator from runToValue.
          return new Id(identifier, j, startDelim, ch, result.operator);
        }
        else
        {
          if (')' == ch)
          {
            parenthesisCount--;
          }
          buffer.append(ch);
        }
      }
    }

    // Unclosed value: the position is the input length, which ends the main loop, and the end
    // delimiter is zero.
    return new Id(buffer.toString(), length, startDelim, result.operator);
  }

  private static boolean isEscape(final char ch)
  {
    return '\\' == ch;
  }

  /**
   * Closing brackets are interchangeable: ']' also accepts ')', ')' also accepts ']', and an
   * unquoted value, whose delimiter is a space, also ends at ')'.
   */
  protected static boolean match(final char endDelim, final char ch)
  {
    if (ch == endDelim)
    {
      return true;
    }
    if (endDelim == ']')
    {
      return ch == ')';
    }
    if (endDelim == ')')
    {
      return ch == ']';
    }
    if (endDelim == 0x20)
    {
      return ch == ')';
    }
    return false;
  }

  /**
   * Decides whether execute encodes ordinary characters with RenderingConfig.encode.
   */
  protected abstract boolean parsesForRendering();
}
