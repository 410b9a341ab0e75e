/*
 * Prepares a boolean filter over document properties. Parsing records a marker for each property
 * operator found in the specification text. At evaluation, each marker writes values from the
 * owning and referenced documents into the SpecificationTemplate, and the resulting string is
 * evaluated with the operators of BooleanExpression. Markers and template are instance state
 * reused by create, resolve and reset. A null or empty specification maps to one shared instance.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.expressions.property;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.expressions.bool.BooleanExpression;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.objecthunter.exp4j.ExpressionBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * An expression allowing to query the properties of a document.
 */
public class PropertyExpressionBuilder {
  /**
   * Operators are keyed by their symbol text. Only StringCompare is registered, so preprocess
   * recognises no other operator.
   */
  private static final Map<String, PropertyOperator> OPERATORS;

  static {
    final Map<String, PropertyOperator> operators = new HashMap<String, PropertyOperator>();
    operators.put(StringCompare.INSTANCE.symbol, StringCompare.INSTANCE);
    OPERATORS = operators;
  }

  /**
   * Shared instance for a null or empty specification. Its template has length zero, so resolve
   * returns true and create returns null.
   */
  private static final PropertyExpressionBuilder ALWAYS_TRUE = new PropertyExpressionBuilder("");

  private final SpecificationTemplate specification;

  private final List<PropertyOperationMarker> markers =
      new ArrayList<PropertyOperationMarker>();

  private PropertyExpressionBuilder(final String specification) {
    this.specification = SpecificationTemplate.create(specification);
  }

  /**
   * After parsing, the markers are reversed, so create and resolve apply them from the last one
   * found to the first.
   */
  public static PropertyExpressionBuilder create(final String specification)
      throws ParseException {
    if (StringUtils.isEmpty(specification)) {
      return ALWAYS_TRUE;
    }

    final PropertyExpressionBuilder instance =
        new PropertyExpressionBuilder(specification);
    instance.preprocess();
    Collections.reverse(instance.markers);
    return instance;
  }

  /**
   * Scans the specification one character at a time. Letters, digits, whitespace, brackets and
   * property closers clear the pending symbol buffer. Any other character is looked up as a
   * one-character operator; if none matches, it starts a buffer, the next such character is
   * appended, and the pair is looked up. On a match, the operator parses from the current index,
   * its marker is kept, and scanning resumes after marker.lastIndex(), or stops when that is -1.
   * Runtime errors are rethrown as a ParseException.
   */
  private void preprocess() throws ParseException {
    try {
      StringBuilder symbolBuffer = null;

      char lastChar = ' ';
      boolean isInPropertyNameParsing = false;
      for (int index = 0; index < specification.length(); index++) {

        final char symbolChar = specification.charAt(index);

        if (Character.isLetterOrDigit(symbolChar)
            || Character.isWhitespace(symbolChar)
            || isBracket(lastChar, symbolChar)
            || isPropertyParsingEnd(isInPropertyNameParsing, symbolChar)) {
          symbolBuffer = null;
          lastChar = symbolChar;
        } else {

          if (symbolBuffer == null) {
            final PropertyOperator selectedOperator =
                OPERATORS.get(String.valueOf(symbolChar));

            if (selectedOperator != null) {
              final PropertyOperationMarker marker =
                  selectedOperator.parse(specification, index);
              markers.add(marker);
              index = marker.lastIndex();
              if (index == -1) {
                return;
              }

              isInPropertyNameParsing = false;
              lastChar = ' ';
              continue;
            }

            symbolBuffer = new StringBuilder();
            symbolBuffer.append(symbolChar);
          } else {
            symbolBuffer.append(symbolChar);
            final PropertyOperator selectedOperator =
                OPERATORS.get(symbolBuffer.toString());

            if (selectedOperator != null) {
              final PropertyOperationMarker marker =
                  selectedOperator.parse(specification, index);
              markers.add(marker);
              index = marker.lastIndex();
              if (index == -1) {
                return;
              }

              symbolBuffer = null;

              isInPropertyNameParsing = false;
              lastChar = ' ';
              continue;
            }
          }

          isInPropertyNameParsing = isInPropertyNameParsing
              || isPropertyParsingStart(lastChar, symbolChar);
          lastChar = symbolChar;
        }
      }
    } catch (final RuntimeException e) {
      throw new ParseException("Cannot parse '" + specification + "': "
          + e.getMessage(), specification.length() - 1);
    }
  }

  private boolean isPropertyParsingStart(final char lastChar,
      final char symbolChar) {
    if (lastChar != '$') {
      return false;
    }

    switch (symbolChar) {
      case '(':
      case '<':
      case '[':
      case '{':
        return true;
      default:
        return false;
    }
  }

  private boolean isPropertyParsingEnd(final boolean isPropertyParsing,
      final char symbolChar) {
    if (isPropertyParsing) {
      switch (symbolChar) {
        case ')':
        case '>':
        case ']':
        case '}':
          return true;

        default:
          // break
      }
    }

    return false;
  }

  /**
   * True for round, square and curly brackets, and for '<' only directly after '$'. So "$<Title>"
   * counts as a bracket, while a lone '<' goes on to operator lookup.
   */
  private boolean isBracket(final char lastChar, final char symbolChar) {
    switch (symbolChar) {
      case '(':
      case ')':
      case '[':
      case ']':
      case '{':
      case '}':
      break;

      case '<':
        if (lastChar != '$') {
          return false;
        }
      break;

      default:
        return false;
    }

    return true;
  }

  public boolean acceptsAll() {
    return this == ALWAYS_TRUE;
  }

  /**
   * Returns null for an empty template. Otherwise the markers write their values into the
   * template, and an ExpressionBuilder for the resulting text is returned unbuilt.
   */
  @Nullable
  public ExpressionBuilder create(
      final DocumentWithProperties owningDocument,
      final DocumentWithProperties referencedDocument) {
    if (specification.length() == 0) {
      return null;
    }

    for (final PropertyOperationMarker marker : markers) {
      marker.replace(owningDocument, referencedDocument);
    }

    final ExpressionBuilder builder =
        BooleanExpression.create(specification.toString());
    return builder;
  }

  /**
   * True only when the expression evaluates to exactly 1.0, since the boolean operators yield 1 or
   * 0. An empty template is always true.
   */
  public boolean resolve(final DocumentWithProperties owningDocument,
      final DocumentWithProperties referencedDocument) {
    if (specification.length() == 0) {
      return true;
    }

    for (final PropertyOperationMarker marker : markers) {
      marker.replace(owningDocument, referencedDocument);
    }

    final ExpressionBuilder builder =
        BooleanExpression.create(specification.toString());
    final double result = builder.build().evaluate();
    return result == 1.0d;
  }

  public void reset() {
    specification.reset();
  }

  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder(512);

    for (final PropertyOperationMarker marker : markers) {
      buffer.append(marker).append('\n');
    }

    buffer.append("\nProtocol:");
    specification.printProtocol(buffer);

    return buffer.toString();
  }
}
